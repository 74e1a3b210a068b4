package com.renratix;

/** An embedded page; pages keep none yet (PageView.pageItems stays empty). */
class PageItem
{
}
