package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * The rows of a {@link ListEditor}: one list element per row. New rows are entered through the
 * master column of an empty row at the end.
 */
public abstract class AbstractListEditorModel<T> implements ListEditorModel {

	private final int masterColumn;
	private final int columnCount;
	private final LNTableCellType masterCellType;
	private final List<Runnable> modelListeners = new CopyOnWriteArrayList<>();
	private final java.util.Map<ListEditorModelListener, Runnable> listenerAdapters = new java.util.IdentityHashMap<>();
	private int rowLabelColumnCount;
	private boolean hasFooterRow;
	private boolean rowDuplicateAble;
	private int columnLabelRowCount = 1;

	/**
	 * @param masterColumn   the column through which new rows are entered, -1 for none
	 * @param columnCount    the number of columns
	 * @param masterCellType the cell type of the master column
	 */
	protected AbstractListEditorModel(int masterColumn, int columnCount, @NotNull LNTableCellType masterCellType) {
		if (masterColumn < -1 || masterColumn >= columnCount) {
			throw new IllegalArgumentException("master column " + masterColumn + " outside of " + columnCount + " columns");
		}
		this.masterColumn = masterColumn;
		this.columnCount = columnCount;
		this.masterCellType = masterCellType;
	}

	/**
	 * A model whose master column holds text; a model of more than the columns up to the master
	 * column tells its column count by overriding {@link #getColumnCount()}.
	 */
	protected AbstractListEditorModel(int masterColumn) {
		this(masterColumn, LNTableCellType.STRING_CELL_TYPE);
	}

	/**
	 * A model of the columns up to the master column; a model of more columns tells its column
	 * count by overriding {@link #getColumnCount()}.
	 */
	protected AbstractListEditorModel(int masterColumn, @NotNull LNTableCellType masterCellType) {
		this(masterColumn, masterColumn + 1, masterCellType);
	}

	/** The list shown; changes to it must be followed by {@link #fireModelChanged()}. */
	@NotNull
	/** Whether the content of the cell may be cut (copied and cleared); not by default. */
	public boolean isCutAvailable(int row, int column) {
		return false;
	}

	protected abstract List<T> getList();

	/**
	 * Replaces the list shown; models whose list can be replaced override this (and fire
	 * {@link #fireModelChanged()}).
	 */
	protected void setList(@NotNull List<T> list) {
		throw new UnsupportedOperationException("the list of " + getClass().getName() + " cannot be replaced");
	}

	public abstract Object getValue(int row, int col);

	public abstract void setValue(int row, int col, Object value);

	@NotNull
	public abstract LNCellFormat getCellFormat(int row, int col);

	/** The format of the master cell in the empty row where new rows are entered. */
	@NotNull
	public abstract LNCellFormat getCellFormatForMasterColumnInEmptyRow();

	/**
	 * @param col      the column
	 * @param labelRow the header row, 0 for the first
	 */
	@NotNull
	public abstract Data getColumnLabel(int col, int labelRow);

	/** Inserts a row for the value entered in the master column. */
	public abstract void insertRow(int rowPosition, Object value);

	public int getRowCount() {
		return getList().size();
	}

	public int getColumnCount() {
		return columnCount;
	}

	public int getMasterColumn() {
		return masterColumn;
	}

	@NotNull
	public LNTableCellType getCellType(int row, int col) {
		return col == masterColumn ? masterCellType : LNTableCellType.STRING_CELL_TYPE;
	}

	/** By default a value may be entered once. */
	public boolean isMasterColumnValueInsertable(Object value) {
		return !getList().contains(value);
	}

	public boolean isRowRemovable(int row) {
		return true;
	}

	/** Removes the given rows; rows that may not be removed stay. */
	public void removeRows(@NotNull List<Integer> rows) {
		List<Integer> sorted = new ArrayList<>(rows);
		sorted.sort(Comparator.reverseOrder());
		for (int row : sorted) {
			if (isRowRemovable(row)) {
				getList().remove(row);
			}
		}
		fireModelChanged();
	}

	public void moveRow(int atRow, int toRow) {
		List<T> list = getList();
		list.add(toRow, list.remove(atRow));
		fireModelChanged();
	}

	public void addModelListener(@NotNull Runnable listener) {
		modelListeners.add(listener);
	}

	@Override
	public void addModelListener(@NotNull ListEditorModelListener listener) {
		Runnable adapter = listener::modelChanged;
		listenerAdapters.put(listener, adapter);
		modelListeners.add(adapter);
	}

	@Override
	public void removeModelListener(@NotNull ListEditorModelListener listener) {
		Runnable adapter = listenerAdapters.remove(listener);
		if (adapter != null) {
			modelListeners.remove(adapter);
		}
	}

	@Override
	public int getMasterColumnIndex() {
		return masterColumn;
	}

	public void removeModelListener(@NotNull Runnable listener) {
		modelListeners.remove(listener);
	}

	/** Tells the views that rows or values have changed. */
	protected void fireModelChanged() {
		for (Runnable listener : modelListeners) {
			listener.run();
		}
	}

	/** Whether rows may be duplicated; the model then implements {@link #duplicateRow(int)}. */
	protected void setIsRowDuplicateAble(boolean rowDuplicateAble) {
		this.rowDuplicateAble = rowDuplicateAble;
	}

	@Override
	public boolean isRowDuplicateAble(int row) {
		return rowDuplicateAble;
	}

	/** Whether a footer row (e.g. with sums) is shown below the rows. */
	protected void setHasFooterRow(boolean hasFooterRow) {
		this.hasFooterRow = hasFooterRow;
	}

	@Override
	public boolean hasFooterRow() {
		return hasFooterRow;
	}

	/** How many columns at the left show row labels instead of values. */
	protected void setRowLabelColumnCount(int rowLabelColumnCount) {
		this.rowLabelColumnCount = rowLabelColumnCount;
	}

	@Override
	public int getRowLabelColumnCount() {
		return rowLabelColumnCount;
	}

	/** How many rows of column labels are shown above the rows (0 for none). */
	protected void setColumnLabelRowCount(int columnLabelRowCount) {
		this.columnLabelRowCount = columnLabelRowCount;
	}

	@Override
	public int getColumnLabelRowCount() {
		return columnLabelRowCount;
	}
}
