/*
 * Holds an immutable zero-based row and column pair that compares and hashes by value, so it can
 * key sets or maps, and prints in A1 notation without a sheet.
 */
package calnolio.service.excel;

import java.io.Serializable;

/**
 * The row and column of a cell (both from 0), without its sheet.
 */
public final class ExcelCellCoordinate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int row;
	private final int column;

	public ExcelCellCoordinate(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExcelCellCoordinate && ((ExcelCellCoordinate) o).row == row && ((ExcelCellCoordinate) o).column == column;
	}

	@Override
	public int hashCode() {
		return row * 31 + column;
	}

	@Override
	public String toString() {
		// Row 2, column 1 prints as "B3".
		return ExcelUtil.getCellName(row, column);
	}
}
