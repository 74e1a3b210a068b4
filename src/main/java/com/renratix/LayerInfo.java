/*
 * Plain state of a page layer with no behaviour of its own; other code reads and sets its fields
 * directly.
 */
package com.renratix;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer of a page. itemTypes and itemIndices run in parallel (itemCount entries): the type
 * (1 path, 2 text, 3 stroke, 4 image) and the index into that type's item list, in drawing order.
 */
public class LayerInfo
{
	public boolean visible = true;
	/** A deleted layer is kept (undo can bring it back) but neither drawn nor searched. */
	public boolean deleted;
	/** Items of an editable layer can be selected even when it is not the active layer. */
	public boolean editable = true;
	/** The drawing layer. */
	public boolean active;
	/** 0..255. */
	public int opacity = 255;
	/**
	 * Kept equal to the length of the two lists below; the entry at position k in one list belongs
	 * with position k in the other.
	 */
	public int itemCount;
	public List<Integer> itemIndices = new ArrayList<>();
	public List<Byte> itemTypes = new ArrayList<>();
	/** Items were moved to this layer by the layers panel. */
	boolean itemsMoved;
	// the row's state in the layers panel
	boolean isPen = true;
	boolean selected;
	boolean hovered;
}
