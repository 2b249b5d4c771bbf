package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A label cell of a {@link Sheet}: in a column label row above a column, in a row label column left of a row, or in
 * the corner where both meet. Label rows have negative row indexes (-1 the lowest), label columns negative column
 * indexes (-1 the rightmost). A value set on a label cell is shown as it is; otherwise the label's own formula or the
 * sheet's formula gives it.
 */
public class LabelCell extends Cell {

	private final ColumnLabels columnLabels;
	private final RowLabels rowLabels;
	private int spanning = 1;
	private boolean visible = true;

	LabelCell(@NotNull Sheet sheet, @Nullable ColumnLabels columnLabels, @Nullable RowLabels rowLabels, @Nullable Row row,
			@Nullable Column column) {
		super(sheet, row, column);
		this.columnLabels = columnLabels;
		this.rowLabels = rowLabels;
	}

	/** The label row of the cell; null for a cell in a row label column. */
	@Nullable
	public ColumnLabels getColumnLabels() {
		return columnLabels;
	}

	/** The label column of the cell; null for a cell in a column label row. */
	@Nullable
	public RowLabels getRowLabels() {
		return rowLabels;
	}

	@Override
	public int getRowIndex() {
		return columnLabels != null ? columnLabels.getIndex() - getSheet().getColumnLabelsCount() : getRow().getRowIndex();
	}

	@Override
	public int getColumnIndex() {
		return getColumn() != null ? getColumn().getColumnIndex() : rowLabels.getIndex() - getSheet().getRowLabelsCount();
	}

	/** The value set on the label, else the one of its own formula or the sheet's; nothing while hidden. */
	@Override
	public Object getValue() {
		if (!visible) {
			return null;
		}
		if (getOwnFormula() != null) {
			return getOwnFormula().getValue(this);
		}
		if (isValueSet()) {
			return getStoredValue();
		}
		CellFormula labelsFormula = columnLabels != null ? columnLabels.getFormula() : rowLabels.getFormula();
		if (labelsFormula != null) {
			return labelsFormula.getValue(this);
		}
		if (columnLabels != null ? columnLabels.isValueSet() : rowLabels.isValueSet()) {
			return columnLabels != null ? columnLabels.getValue() : rowLabels.getValue();
		}
		return getSheet().getFormula() == null ? null : getSheet().getFormula().getValue(this);
	}

	/** Labels keep the value set on them. */
	@Override
	public void setValue(@Nullable Object value) {
		storeValue(value);
	}

	@Override
	boolean edit(@Nullable Object newValue) {
		storeValue(newValue);
		return true;
	}

	/** The label's own formula, else the one of its label row or column. */
	@Nullable
	@Override
	public CellFormula getFormula() {
		if (getOwnFormula() != null) {
			return getOwnFormula();
		}
		return columnLabels != null ? columnLabels.getFormula() : rowLabels.getFormula();
	}

	/** Whether the cell lies in a label row above the columns (a corner cell included). */
	public boolean isColumnLabelCell() {
		return columnLabels != null;
	}

	/** Whether the cell lies in a label column left of the rows (a corner cell included). */
	public boolean isRowLabelCell() {
		return rowLabels != null;
	}

	/** The label's own format, else the one of its label row or column. */
	@Nullable
	@Override
	public LNCellFormat getEffectiveFormat() {
		if (getFormat() != null) {
			return getFormat();
		}
		return columnLabels != null ? columnLabels.getFormat() : rowLabels.getFormat();
	}

	/** The label's own type, else the one of its label row. */
	@Nullable
	@Override
	public LNTableCellType getCellType() {
		if (getOwnCellType() != null) {
			return getOwnCellType();
		}
		return columnLabels != null ? columnLabels.getCellType() : rowLabels.getCellType();
	}

	/** A label uses its own controller only. */
	@Nullable
	@Override
	public CellController getController() {
		return getOwnController();
	}

	/** The number of columns the label covers, from its own to the right. */
	public void setSpanning(int spanning) {
		this.spanning = Math.max(1, spanning);
	}

	public int getSpanning() {
		return spanning;
	}

	/** A hidden label shows nothing. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
