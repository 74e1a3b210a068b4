package com.renratix;

/** A link on a page; pages keep no links yet (PageView.links stays empty). */
class LinkItem
{
}
