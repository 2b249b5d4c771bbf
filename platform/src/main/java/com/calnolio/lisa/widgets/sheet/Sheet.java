package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.widgets.table.LNTableCell;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of a spread sheet: rows and columns of {@link Cell cells}, label rows ({@link ColumnLabels}) above them
 * and label columns ({@link RowLabels}) left of them. Cells are made when first asked for. The sheet does not tell its
 * tables of each change; after building or changing it, call {@link #fireSheetChanged()} (or
 * {@link #fireSheetDataChanged()} when only values changed).
 */
public class Sheet {

	/** Told after values the user entered in a table changed the sheet's data. */
	@FunctionalInterface
	public interface DataItemsChangedHandler {

		void handleDataItemsChanged();
	}

	private final List<Row> rows = new ArrayList<>();
	private final List<Column> columns = new ArrayList<>();
	private final List<ColumnLabels> columnLabels = new ArrayList<>();
	private final List<RowLabels> rowLabels = new ArrayList<>();
	private final Map<Row, Map<Column, Cell>> cells = new IdentityHashMap<>();
	private final List<SheetListener> listeners = new CopyOnWriteArrayList<>();
	private CellFormula formula;
	private CellController controller;
	private ColumnWidthController columnWidthController;
	private DataItemsChangedHandler dataItemsChangedHandler;

	public Sheet() {
	}

	/** A sheet with the given numbers of rows and columns. */
	public Sheet(int rowCount, int columnCount) {
		for (int i = 0; i < columnCount; i++) {
			addColumn();
		}
		for (int i = 0; i < rowCount; i++) {
			addRow();
		}
	}

	// ------------------------------------------------------------------ rows

	/** Appends a row. */
	@NotNull
	public Row addRow() {
		Row row = new Row(this, rows.size());
		rows.add(row);
		return row;
	}

	@NotNull
	public Row getRow(int index) {
		return rows.get(index);
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Removes the row with its cells; the rows below move up. */
	public void removeRow(int index) {
		Row row = rows.remove(index);
		cells.remove(row);
		for (RowLabels labels : rowLabels) {
			labels.rowRemoved(row);
		}
		for (int i = index; i < rows.size(); i++) {
			rows.get(i).setIndex(i);
		}
	}

	public void removeAllRows() {
		while (!rows.isEmpty()) {
			removeRow(rows.size() - 1);
		}
	}

	// ------------------------------------------------------------------ columns

	/** Appends a column. */
	@NotNull
	public Column addColumn() {
		Column column = new Column(this, columns.size());
		columns.add(column);
		return column;
	}

	@NotNull
	public Column getColumn(int index) {
		return columns.get(index);
	}

	public int getColumnCount() {
		return columns.size();
	}

	/** Removes the column with its cells; the columns to the right move left. */
	public void removeColumn(int index) {
		Column column = columns.remove(index);
		for (Map<Column, Cell> rowCells : cells.values()) {
			rowCells.remove(column);
		}
		for (ColumnLabels labels : columnLabels) {
			labels.columnRemoved(column);
		}
		for (int i = index; i < columns.size(); i++) {
			columns.get(i).setIndex(i);
		}
	}

	public void removeAllColumns() {
		while (!columns.isEmpty()) {
			removeColumn(columns.size() - 1);
		}
	}

	// ------------------------------------------------------------------ labels

	/** Appends a label row below the existing ones. */
	@NotNull
	public ColumnLabels addColumnLabels() {
		ColumnLabels labels = new ColumnLabels(this, columnLabels.size());
		columnLabels.add(labels);
		return labels;
	}

	@NotNull
	public ColumnLabels getColumnLabels(int index) {
		return columnLabels.get(index);
	}

	/** The number of label rows. */
	public int getColumnLabelsCount() {
		return columnLabels.size();
	}

	public void removeAllColumnLabels() {
		columnLabels.clear();
	}

	/** Appends a label column right of the existing ones. */
	@NotNull
	public RowLabels addRowLabels() {
		RowLabels labels = new RowLabels(this, rowLabels.size());
		rowLabels.add(labels);
		return labels;
	}

	@NotNull
	public RowLabels getRowLabels(int index) {
		return rowLabels.get(index);
	}

	/** The number of label columns. */
	public int getRowLabelsCount() {
		return rowLabels.size();
	}

	public void removeAllRowLabels() {
		for (RowLabels labels : rowLabels) {
			for (ColumnLabels header : columnLabels) {
				header.rowLabelsRemoved(labels);
			}
		}
		rowLabels.clear();
	}

	/** Removes all rows, columns and labels. */
	public void clear() {
		removeAllRows();
		removeAllColumns();
		removeAllRowLabels();
		removeAllColumnLabels();
	}

	// ------------------------------------------------------------------ cells

	/** The data cell at the row and column. */
	@NotNull
	public Cell getCell(int row, int column) {
		Row sheetRow = rows.get(row);
		Column sheetColumn = columns.get(column);
		return cells.computeIfAbsent(sheetRow, r -> new IdentityHashMap<>())
				.computeIfAbsent(sheetColumn, c -> new Cell(this, sheetRow, c));
	}

	/** The data cell at the table cell's position. */
	@NotNull
	public Cell getCell(@NotNull LNTableCell cell) {
		return getCell(cell.getRow(), cell.getColumn());
	}

	/** The formula of all cells that have none nearer (of their own, their row's or column's). */
	public void setFormula(@Nullable CellFormula formula) {
		this.formula = formula;
	}

	@Nullable
	public CellFormula getFormula() {
		return formula;
	}

	/** The controller of all data cells that have none of their own or their column's. */
	public void setController(@Nullable CellController controller) {
		this.controller = controller;
	}

	@Nullable
	public CellController getController() {
		return controller;
	}

	/** Gives the column widths in place of those set on the columns; null uses the columns'. */
	public void setColumnWidthController(@Nullable ColumnWidthController columnWidthController) {
		this.columnWidthController = columnWidthController;
		fireColumnWidthChanged();
	}

	@Nullable
	public ColumnWidthController getColumnWidthController() {
		return columnWidthController;
	}

	public void setDataItemsChangedHandler(@Nullable DataItemsChangedHandler handler) {
		this.dataItemsChangedHandler = handler;
	}

	@Nullable
	public DataItemsChangedHandler getDataItemsChangedHandler() {
		return dataItemsChangedHandler;
	}

	/** Values the user entered changed the data: the handler learns of it, the tables show the new values. */
	void dataItemsChanged() {
		if (dataItemsChangedHandler != null) {
			dataItemsChangedHandler.handleDataItemsChanged();
		}
		fireSheetDataChanged();
	}

	// ------------------------------------------------------------------ events

	public void addSheetListener(@NotNull SheetListener listener) {
		listeners.add(listener);
	}

	public void removeSheetListener(@NotNull SheetListener listener) {
		listeners.remove(listener);
	}

	/** Rows, columns, labels or formats changed. */
	public void fireSheetChanged() {
		for (SheetListener listener : listeners) {
			listener.sheetStructureChanged(SheetListener.ALL);
		}
	}

	/** Cell values changed. */
	public void fireSheetDataChanged() {
		for (SheetListener listener : listeners) {
			listener.sheetDataChanged(SheetListener.ALL);
		}
	}

	public void fireColumnWidthChanged() {
		for (SheetListener listener : listeners) {
			listener.sheetColumnWidthChanged();
		}
	}

	/** Makes the cell the current cell of the tables showing the sheet. */
	public void fireCurrentCell(@NotNull Cell cell) {
		for (SheetListener listener : listeners) {
			listener.currentCell(cell);
		}
	}

	/** Ends running edits in the tables showing the sheet, keeping their values. */
	public void fireCommitIfEditing() {
		for (SheetListener listener : listeners) {
			listener.commitIfEditing();
		}
	}

	/** Ends running edits in the tables showing the sheet, dropping their values. */
	public void fireAbortIfEditing() {
		for (SheetListener listener : listeners) {
			listener.abortIfEditing();
		}
	}
}
