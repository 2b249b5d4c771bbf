/*
 * Holds one table row's cells in the order they were added; cells are read by index or through a
 * read-only view that also shows later additions.
 */
package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A table row: its cells in order.
 */
public class TableRowBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	private final List<TableDataBlock> cells = new ArrayList<>();

	public void addTableDataBlock(@NotNull TableDataBlock cell) {
		cells.add(cell);
	}

	@NotNull
	public List<TableDataBlock> getTableDataBlocks() {
		return Collections.unmodifiableList(cells);
	}

	public int getChildCount() {
		return cells.size();
	}

	@NotNull
	public TableDataBlock getTableDataBlock(int index) {
		// An index outside 0 to getChildCount() - 1 throws IndexOutOfBoundsException.
		return cells.get(index);
	}
}
