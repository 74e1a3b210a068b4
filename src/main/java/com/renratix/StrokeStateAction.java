/*
 * Records and replays one eraser gesture over paths. apply writes the after state (newFlags,
 * newCounts) into each touched path and revert writes the before state, both through restore.
 * restore rebuilds each path's geometry and bounds, sets its visibility and, for a selected path
 * that was emptied, its selection. read and write move the six arrays as one record per path, in
 * the same field order, after what super.write puts out.
 */
package com.renratix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Points erased from paths in one eraser gesture. For each touched path (indices) it keeps the
 * point flags and the count of points left before (oldFlags, oldCounts) and after (newFlags,
 * newCounts), and whether the path was selected. A path with no point left was hidden and, if
 * selected, deselected.
 */
class StrokeStateAction extends EditAction
{
	final int[] indices, oldCounts, newCounts;
	final boolean[][] oldFlags, newFlags;
	final boolean[] selected;

	/**
	 * The arrays may be longer than count, since only their first count entries are kept;
	 * Arrays.copyOf copies the outer flag arrays only, so the inner flag arrays are shared.
	 */
	StrokeStateAction(int count, int[] indices, boolean[][] oldFlags, boolean[][] newFlags, int[] oldCounts, int[] newCounts, boolean[] selected)
	{
		type = 17;
		this.indices = Arrays.copyOf(indices, count);
		this.oldFlags = Arrays.copyOf(oldFlags, count);
		this.newFlags = Arrays.copyOf(newFlags, count);
		this.oldCounts = Arrays.copyOf(oldCounts, count);
		this.newCounts = Arrays.copyOf(newCounts, count);
		this.selected = Arrays.copyOf(selected, count);
	}

	public static StrokeStateAction read(DataInputStream stream, int version) throws IOException
	{
		int count = stream.readInt();
		int[] indices = new int[count], oldCounts = new int[count], newCounts = new int[count];
		boolean[][] oldFlags = new boolean[count][], newFlags = new boolean[count][];
		boolean[] selected = new boolean[count];
		for (int i = 0; i < count; i++)
		{
			indices[i] = stream.readInt();
			oldFlags[i] = readBooleans(stream);
			newFlags[i] = readBooleans(stream);
			oldCounts[i] = stream.readInt();
			newCounts[i] = stream.readInt();
			selected[i] = stream.readBoolean();
		}
		return new StrokeStateAction(count, indices, oldFlags, newFlags, oldCounts, newCounts, selected);
	}

	private void restore(PageView pageView, boolean[][] flags, int[] counts, boolean batchMode)
	{
		for (int k = 0; k < indices.length; k++)
		{
			int i = indices[k];
			PathItem item = pageView.pathItems.get(i);
			// Cloned so that the path gets its own array and the flags stored here stay as
			// recorded even if item.present is later changed.
			item.present = flags[k].clone();
			item.activeCount = counts[k];
			// The path is rebuilt with the group of the pen it was drawn with, found through
			// pathPenIndices at the same index as in pathItems.
			item.rebuild(pageView.groups.get(pageView.pathPenIndices.get(i)));
			item.updateBounds();
			// A path with no active point is hidden. For example, apply with newCounts 0 hides it
			// and revert with oldCounts 3 shows it again.
			pageView.pathVisible.set(i, counts[k] > 0);
			// A selected path left without points was deselected; undo selects it again.
			if (selected[k] && newCounts[k] == 0)
			{
				// On apply counts[k] is 0, so the path is deselected and selectedCount drops by
				// one. On revert a positive old count selects it again and adds one. The last
				// argument is true only outside batch mode.
				setSelected(pageView, new int[] {i}, new int[0], new int[0], new int[0], counts[k] > 0);
				pageView.updateSelectionState(pageView.selectedCount + (counts[k] > 0 ? 1 : -1), pageView.selectedShapeCount, !batchMode);
			}
		}
	}

	@Override
	public void apply(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		restore(pageView, newFlags, newCounts, batchMode);
		render(pageView, batchMode);
	}

	@Override
	public void write(DataOutputStream stream) throws IOException
	{
		super.write(stream);
		stream.writeInt(indices.length);
		for (int i = 0; i < indices.length; i++)
		{
			stream.writeInt(indices[i]);
			writeBooleans(stream, oldFlags[i]);
			writeBooleans(stream, newFlags[i]);
			stream.writeInt(oldCounts[i]);
			stream.writeInt(newCounts[i]);
			stream.writeBoolean(selected[i]);
		}
	}

	@Override
	public void revert(ActivityEditor editor, PageView pageView, boolean batchMode)
	{
		restore(pageView, oldFlags, oldCounts, batchMode);
		render(pageView, batchMode);
	}
}
