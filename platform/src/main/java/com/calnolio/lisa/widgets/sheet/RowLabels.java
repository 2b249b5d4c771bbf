package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A label column of a {@link Sheet}, left of its data columns: one label cell per row.
 */
public class RowLabels {

	private final Sheet sheet;
	private int index;
	private final Map<Row, LabelCell> labelCells = new IdentityHashMap<>();
	private LNCellFormat format;
	private Object userObject;
	private CellFormula formula;
	private Object value;
	private boolean valueSet;
	private LNTableCellType cellType;
	private int columnWidth;
	private double columnAdjustingWeight;

	RowLabels(@NotNull Sheet sheet, int index) {
		this.sheet = sheet;
		this.index = index;
	}

	@NotNull
	public Sheet getSheet() {
		return sheet;
	}

	/** The position among the label columns, from 0 at the left. */
	public int getIndex() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	/** The label cell left of the given row. */
	@NotNull
	public LabelCell getLabelCell(int row) {
		Row sheetRow = sheet.getRow(row);
		return labelCells.computeIfAbsent(sheetRow, r -> new LabelCell(sheet, null, this, r, null));
	}

	public int getLabelCellCount() {
		return sheet.getRowCount();
	}

	void rowRemoved(Row row) {
		labelCells.remove(row);
	}

	/** The formula of the label cells that have none of their own. */
	public void setFormula(@Nullable CellFormula formula) {
		this.formula = formula;
	}

	@Nullable
	public CellFormula getFormula() {
		return formula;
	}

	/** The value of the label cells that have neither a value nor a formula of their own. */
	public void setValue(@Nullable Object value) {
		this.value = value;
		this.valueSet = true;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	boolean isValueSet() {
		return valueSet;
	}

	public void setCellType(@Nullable LNTableCellType cellType) {
		this.cellType = cellType;
	}

	@Nullable
	public LNTableCellType getCellType() {
		return cellType;
	}

	/** The format of the label cells that have none of their own. */
	public void setFormat(@Nullable LNCellFormat format) {
		this.format = format;
	}

	@Nullable
	public LNCellFormat getFormat() {
		return format;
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

	public void setColumnAdjustingWeight(double columnAdjustingWeight) {
		this.columnAdjustingWeight = columnAdjustingWeight;
	}

	public double getColumnAdjustingWeight() {
		return columnAdjustingWeight;
	}
}
