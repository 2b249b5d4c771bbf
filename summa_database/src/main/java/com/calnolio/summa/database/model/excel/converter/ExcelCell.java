package com.calnolio.summa.database.model.excel.converter;

import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cell read from a booking sheet, known by its row and column. Two cells of the same kind at the
 * same place are equal.
 */
abstract class ExcelCell {

	private final int row;
	private final int column;

	ExcelCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	/** The cell's name with the given sheet, e.g. "Sheet1!B3". */
	@NotNull
	String getCellName(@Nullable String sheetName) {
		return ExcelUtil.getCellName(sheetName, row, column);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExcelCell other = (ExcelCell) o;
		return row == other.row && column == other.column;
	}

	@Override
	public int hashCode() {
		return 31 * row + column;
	}

	@Override
	public String toString() {
		return ExcelUtil.getCellName(row, column);
	}
}
