package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import org.jetbrains.annotations.Nullable;

/**
 * A column of a sheet, known by its position.
 */
public final class Column {

	private int index;
	/** The sheet the column belongs to; null for a column made on its own. */
	private final Sheet sheet;
	private LNCellFormat format;
	private CellFormula formula;
	private LNTableCellType cellType;
	private CellController controller;
	private Object userObject;
	/** The width in pixels; 0 while none is set. */
	private int columnWidth;
	private double columnAdjustingWeight;

	public Column(int index) {
		this(null, index);
	}

	Column(@Nullable Sheet sheet, int index) {
		this.sheet = sheet;
		this.index = index;
	}

	/** Columns right of a removed one move left. */
	void setIndex(int index) {
		this.index = index;
	}

	/** The position of the column in its sheet, from 0. */
	public int getColumnIndex() {
		return index;
	}

	@Nullable
	public Sheet getSheet() {
		return sheet;
	}

	/** The cell of the column in the given row of the sheet. */
	public Cell getCell(int row) {
		if (sheet == null) {
			throw new IllegalStateException("column " + index + " belongs to no sheet");
		}
		return sheet.getCell(row, index);
	}

	/** The format of the column's cells that have none of their own (nor their row). */
	public void setFormat(@Nullable LNCellFormat format) {
		this.format = format;
	}

	@Nullable
	public LNCellFormat getFormat() {
		return format;
	}

	/** The formula of the column's cells that have none of their own (nor their row). */
	public void setFormula(@Nullable CellFormula formula) {
		this.formula = formula;
	}

	@Nullable
	public CellFormula getFormula() {
		return formula;
	}

	public void setCellType(@Nullable LNTableCellType cellType) {
		this.cellType = cellType;
	}

	@Nullable
	public LNTableCellType getCellType() {
		return cellType;
	}

	/** Handles clicks and the popup menu for the column's cells that have no controller of their own. */
	public void setController(@Nullable CellController controller) {
		this.controller = controller;
	}

	@Nullable
	public CellController getController() {
		return controller;
	}

	public void setUserObject(@Nullable Object userObject) {
		this.userObject = userObject;
	}

	@Nullable
	public Object getUserObject() {
		return userObject;
	}

	/** @param columnWidth in pixels */
	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	/** The width in pixels; 0 while none is set. */
	public int getColumnWidth() {
		return columnWidth;
	}

	/** The share of the free width of the table the column takes; 0 keeps its width. */
	public void setColumnAdjustingWeight(double columnAdjustingWeight) {
		this.columnAdjustingWeight = columnAdjustingWeight;
	}

	public double getColumnAdjustingWeight() {
		return columnAdjustingWeight;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Column && ((Column) o).index == index && ((Column) o).sheet == sheet;
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String toString() {
		return "Column " + index;
	}
}
