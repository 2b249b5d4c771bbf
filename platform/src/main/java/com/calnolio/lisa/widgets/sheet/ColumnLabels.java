package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A label row of a {@link Sheet}, above its data rows: one label cell per column, plus corner cells above the row
 * label columns.
 */
public class ColumnLabels {

	private final Sheet sheet;
	private int index;
	private final Map<Column, LabelCell> labelCells = new IdentityHashMap<>();
	private final Map<RowLabels, LabelCell> cornerCells = new IdentityHashMap<>();
	private LNCellFormat format;
	private LNTableCellType cellType;
	private Object userObject;
	private CellFormula formula;
	private Object value;
	private boolean valueSet;

	ColumnLabels(@NotNull Sheet sheet, int index) {
		this.sheet = sheet;
		this.index = index;
	}

	@NotNull
	public Sheet getSheet() {
		return sheet;
	}

	/** The position among the label rows, from 0 at the top. */
	public int getIndex() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	/** The label cell above the given column; null for a column the sheet doesn't hold (none selected). */
	@Nullable
	public LabelCell getLabelCell(int column) {
		if (column < 0 || column >= sheet.getColumnCount()) {
			return null;
		}
		Column sheetColumn = sheet.getColumn(column);
		return labelCells.computeIfAbsent(sheetColumn, c -> new LabelCell(sheet, this, null, null, c));
	}

	/** The number of label cells, one per column. */
	public int getLabelCellCount() {
		return sheet.getColumnCount();
	}

	/** The corner cell of this label row above the given row label column. */
	@NotNull
	public LabelCell getRowLabelCell(int rowLabelsIndex) {
		RowLabels rowLabels = sheet.getRowLabels(rowLabelsIndex);
		return cornerCells.computeIfAbsent(rowLabels, r -> new LabelCell(sheet, this, r, null, null));
	}

	void columnRemoved(Column column) {
		labelCells.remove(column);
	}

	void rowLabelsRemoved(RowLabels rowLabels) {
		cornerCells.remove(rowLabels);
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

	/** The format of the label cells that have none of their own. */
	public void setFormat(@Nullable LNCellFormat format) {
		this.format = format;
	}

	@Nullable
	public LNCellFormat getFormat() {
		return format;
	}

	public void setCellType(@Nullable LNTableCellType cellType) {
		this.cellType = cellType;
	}

	@Nullable
	public LNTableCellType getCellType() {
		return cellType;
	}

	public void setUserObject(@Nullable Object userObject) {
		this.userObject = userObject;
	}

	@Nullable
	public Object getUserObject() {
		return userObject;
	}
}
