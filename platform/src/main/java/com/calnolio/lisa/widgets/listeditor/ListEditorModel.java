package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rows of a list editor: read, change, insert, remove and move them. New rows are entered through the master
 * column of an empty row. The defaults describe a plain list: one label row, no row labels, no footer, rows that can
 * be removed and moved but not duplicated.
 */
public interface ListEditorModel {

	/** Whether the editor follows changes of its model right away or holds them back. */
	enum ViewModeState {
		RUNNING, PAUSED
	}

	/** The direction a row is moved in. */
	enum MoveDirection {
		UP, DOWN
	}

	int getRowCount();

	int getColumnCount();

	Object getValue(int row, int col);

	void setValue(int row, int col, Object value);

	/** Inserts a row for the value entered in the master column. */
	void insertRow(int rowPosition, Object value);

	void removeRows(List<Integer> rows);

	/**
	 * Moves a row. Models derived from {@link AbstractListEditorModel} take the second argument as the target row,
	 * other models as the direction (-1 up, 1 down).
	 */
	void moveRow(int row, int targetOrDirection);

	@Nullable
	LNCellFormat getCellFormat(int row, int col);

	/** The format of the master cell in the empty row where new rows are entered. */
	@Nullable
	LNCellFormat getCellFormatForMasterColumnInEmptyRow();

	/**
	 * @param col      the column
	 * @param labelRow the label row, 0 for the first
	 */
	Data getColumnLabel(int col, int labelRow);

	void addModelListener(ListEditorModelListener listener);

	void removeModelListener(ListEditorModelListener listener);

	// ------------------------------------------------------------------ with defaults

	/** The column through which new rows are entered. */
	default int getMasterColumnIndex() {
		return 0;
	}

	default boolean isMasterColumnValueInsertable(Object value) {
		return true;
	}

	default LNTableCellType getCellType(int row, int col) {
		return null;
	}

	default LNTableCellType getCellTypeForMasterColumnInEmptyRow() {
		return getCellType(-1, getMasterColumnIndex());
	}

	@NotNull
	default Data getToolTip(int row, int col) {
		return Text.NIL;
	}

	default boolean showColumnLabels() {
		return true;
	}

	default int getColumnLabelRowCount() {
		return 1;
	}

	default int getColumnLabelCellSpanning(int row, int column) {
		return 1;
	}

	default int getRowLabelColumnCount() {
		return 0;
	}

	@NotNull
	default Data getRowLabel(int row, int column) {
		return Text.NIL;
	}

	/** The columns at the left that stay in place while the others scroll. */
	default int getNonScrollableColumnCount() {
		return 0;
	}

	/** The headline when the list is printed. */
	@NotNull
	default Data getPrintHeadline() {
		return Text.NIL;
	}

	default boolean isRowRemovable(int row) {
		return true;
	}

	default boolean isRowMovable(int row, MoveDirection direction) {
		return direction == MoveDirection.UP ? row > 0 : row < getRowCount() - 1;
	}

	default boolean isRowDuplicateAble(int row) {
		return false;
	}

	/** Inserts a copy of the row after it; only for rows that may be duplicated. */
	default void duplicateRow(int row) {
		throw new IllegalStateException("the rows of " + getClass().getName() + " cannot be duplicated");
	}

	default boolean isEmptyRowAddableAfter(int row) {
		return true;
	}

	/** The reference (e.g. a link target) shown in the cell; null for none. */
	@Nullable
	default String getReference(int row, int column) {
		return null;
	}

	default boolean hasFooterRow() {
		return false;
	}

	default int getFooterCellSpanning(int column) {
		return 1;
	}

	@Nullable
	default Object getFooterValue(int column) {
		return null;
	}

	@Nullable
	default LNCellFormat getFooterCellFormat(int column) {
		return null;
	}

	/** Translates the editor's row indexes; a plain model shows its rows as they are. */
	default void setViewModelRowIndexHandler(@Nullable ViewModelIndexHandler handler) {
		// the rows are shown in the model's order
	}

	@Nullable
	default ViewModelIndexHandler getIndexHandler() {
		return null;
	}

	/** A batch of changes starts; a plain model tells each change at once. */
	default void startChange() {
		// changes are told one by one
	}

	default void endChange() {
		// changes are told one by one
	}

	default void startMoveRows() {
		startChange();
	}

	default void endMoveRows() {
		endChange();
	}

	default void setViewModeState(@NotNull ViewModeState state) {
		// a plain model is always shown as it is
	}

	@NotNull
	default ViewModeState getViewModeState() {
		return ViewModeState.RUNNING;
	}
}
