package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.widgets.table.LNCellFormat;

import org.jetbrains.annotations.Nullable;

/**
 * A row of a sheet, known by its position.
 */
public final class Row {

	private int index;
	/** The sheet the row belongs to; null for a row made on its own. */
	private final Sheet sheet;
	private LNCellFormat format;
	private CellFormula formula;
	private Object userObject;
	/** The height in pixels; 0 while none is set. */
	private int rowHeight;

	public Row(int index) {
		this(null, index);
	}

	Row(@Nullable Sheet sheet, int index) {
		this.sheet = sheet;
		this.index = index;
	}

	/** Rows below a removed one move up. */
	void setIndex(int index) {
		this.index = index;
	}

	/** The position of the row in its sheet, from 0. */
	public int getRowIndex() {
		return index;
	}

	@Nullable
	public Sheet getSheet() {
		return sheet;
	}

	/** The cell of the row in the given column of the sheet. */
	public Cell getCell(int column) {
		if (sheet == null) {
			throw new IllegalStateException("row " + index + " belongs to no sheet");
		}
		return sheet.getCell(index, column);
	}

	/** Sets the value of the row's first cell (for one-column sheets). */
	public void setValue(@Nullable Object value) {
		getCell(0).setValue(value);
	}

	/** The value of the row's first cell. */
	@Nullable
	public Object getValue() {
		return getCell(0).getValue();
	}

	/** The format of the row's cells that have none of their own. */
	public void setFormat(@Nullable LNCellFormat format) {
		this.format = format;
	}

	@Nullable
	public LNCellFormat getFormat() {
		return format;
	}

	/** The formula of the row's cells that have none of their own. */
	public void setFormula(@Nullable CellFormula formula) {
		this.formula = formula;
	}

	@Nullable
	public CellFormula getFormula() {
		return formula;
	}

	/** @param rowHeight in pixels; 0 for the table's default */
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	/** The height in pixels: the one set, else the default row height. */
	public int getRowHeight() {
		return rowHeight > 0 ? rowHeight : com.calnolio.lisa.widgets.table.AbstractLNTableModelAndFormatModel.DEFAULT_ROW_HEIGHT;
	}

	public void setUserObject(@Nullable Object userObject) {
		this.userObject = userObject;
	}

	@Nullable
	public Object getUserObject() {
		return userObject;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Row && ((Row) o).index == index && ((Row) o).sheet == sheet;
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String toString() {
		return "Row " + index;
	}
}
