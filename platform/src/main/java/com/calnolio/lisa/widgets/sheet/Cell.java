package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.Objects;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cell of a {@link Sheet}, where a row and a column meet. Its value comes from the nearest formula (its own, its
 * row's, its column's, the sheet's) or, without any, is the value set on it. Format, cell type and controller a cell
 * has none of are taken from its row or column.
 */
public class Cell {

	private final Sheet sheet;
	private final Row row;
	private final Column column;
	private Object value;
	private boolean valueSet;
	private CellFormula formula;
	private LNCellFormat format;
	private LNTableCellType cellType;
	private CellController controller;
	private Object userObject;
	private Data<?> toolTip;
	private Object cellComment;
	private Supplier<String> cellCommentSupplier;

	Cell(@NotNull Sheet sheet, @Nullable Row row, @Nullable Column column) {
		this.sheet = sheet;
		this.row = row;
		this.column = column;
	}

	@NotNull
	public Sheet getSheet() {
		return sheet;
	}

	/** The row of the cell; null for a label cell above the rows. */
	@Nullable
	public Row getRow() {
		return row;
	}

	/** The column of the cell; null for a label cell left of the columns. */
	@Nullable
	public Column getColumn() {
		return column;
	}

	public int getRowIndex() {
		return row.getRowIndex();
	}

	public int getColumnIndex() {
		return column.getColumnIndex();
	}

	// ------------------------------------------------------------------ value

	/** The value from the nearest formula, else the value set on the cell. */
	public Object getValue() {
		CellFormula cellFormula = getFormula();
		return cellFormula != null ? cellFormula.getValue(this) : value;
	}

	/** Passes the value to the nearest formula; without one the cell keeps it. */
	public void setValue(@Nullable Object value) {
		CellFormula cellFormula = getFormula();
		if (cellFormula != null) {
			cellFormula.setValue(this, value);
		} else {
			storeValue(value);
		}
	}

	/**
	 * Takes over a value the user entered.
	 *
	 * @return whether the value of the cell changed
	 */
	boolean edit(@Nullable Object newValue) {
		CellFormula cellFormula = getFormula();
		if (cellFormula != null) {
			return cellFormula.setValue(this, newValue);
		}
		if (valueSet && Objects.equals(value, newValue)) {
			return false;
		}
		storeValue(newValue);
		return true;
	}

	void storeValue(@Nullable Object newValue) {
		this.value = newValue;
		this.valueSet = true;
	}

	/** The value set on the cell itself, whatever formula there is. */
	@Nullable
	Object getStoredValue() {
		return value;
	}

	boolean isValueSet() {
		return valueSet;
	}

	/** The formula the cell uses: its own, else its row's, its column's, the sheet's; null for none. */
	@Nullable
	public CellFormula getFormula() {
		if (formula != null) {
			return formula;
		}
		if (row != null && row.getFormula() != null) {
			return row.getFormula();
		}
		if (column != null && column.getFormula() != null) {
			return column.getFormula();
		}
		return sheet.getFormula();
	}

	/** The formula of this cell alone; null leaves it to row, column and sheet. */
	public void setFormula(@Nullable CellFormula formula) {
		this.formula = formula;
	}

	@Nullable
	CellFormula getOwnFormula() {
		return formula;
	}

	// ------------------------------------------------------------------ look and handling

	/** The format of this cell alone; null leaves it to row and column. */
	public void setFormat(@Nullable LNCellFormat format) {
		this.format = format;
	}

	/** The format set on this cell itself. */
	@Nullable
	public LNCellFormat getFormat() {
		return format;
	}

	/** The format the cell is shown with: its own, else its row's, else its column's. */
	@Nullable
	public LNCellFormat getEffectiveFormat() {
		if (format != null) {
			return format;
		}
		if (row != null && row.getFormat() != null) {
			return row.getFormat();
		}
		return column != null ? column.getFormat() : null;
	}

	public void setCellType(@Nullable LNTableCellType cellType) {
		this.cellType = cellType;
	}

	/** The cell's own type, else its column's. */
	@Nullable
	public LNTableCellType getCellType() {
		if (cellType != null) {
			return cellType;
		}
		return column != null ? column.getCellType() : null;
	}

	@Nullable
	LNTableCellType getOwnCellType() {
		return cellType;
	}

	public void setController(@Nullable CellController controller) {
		this.controller = controller;
	}

	/** The cell's own controller, else its column's, else the sheet's. */
	@Nullable
	public CellController getController() {
		if (controller != null) {
			return controller;
		}
		if (column != null && column.getController() != null) {
			return column.getController();
		}
		return sheet.getController();
	}

	@Nullable
	CellController getOwnController() {
		return controller;
	}

	public void setUserObject(@Nullable Object userObject) {
		this.userObject = userObject;
	}

	@Nullable
	public Object getUserObject() {
		return userObject;
	}

	public void setToolTip(@Nullable Data<?> toolTip) {
		this.toolTip = toolTip;
	}

	@Nullable
	public Data<?> getToolTip() {
		return toolTip;
	}

	/** A note shown for the cell; null or "" for none. */
	public void setCellComment(@Nullable String comment) {
		this.cellComment = comment;
		this.cellCommentSupplier = null;
	}

	/** A note shown for the cell; null or NIL for none. */
	public void setCellComment(@Nullable Data comment) {
		this.cellComment = comment;
		this.cellCommentSupplier = null;
	}

	/** The note is made only when it is shown. */
	public void setCellCommentSupplier(@Nullable Supplier<String> supplier) {
		this.cellCommentSupplier = supplier;
		this.cellComment = null;
	}

	/** The note of the cell; null for none. */
	@Nullable
	public String getCellComment() {
		String comment;
		if (cellCommentSupplier != null) {
			comment = cellCommentSupplier.get();
		} else if (cellComment instanceof Data) {
			comment = DisplayDataFormatContextManager.toDisplayString((Data<?>) cellComment);
		} else {
			comment = (String) cellComment;
		}
		return comment == null || comment.isEmpty() ? null : comment;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getRowIndex() + "," + getColumnIndex() + "]";
	}
}
