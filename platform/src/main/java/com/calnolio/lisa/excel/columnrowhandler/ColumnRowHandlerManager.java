package com.calnolio.lisa.excel.columnrowhandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelSheet;

import org.jetbrains.annotations.NotNull;

/**
 * Removes the rows (and columns) that report fill commands without zero values filled, where
 * every value computed in them is zero. The fill commands register the rows or columns they
 * filled, the computed cells their values; rows and columns without any computed value stay.
 */
public class ColumnRowHandlerManager {

	/** Rows or columns of a sheet, from the first cell's row or column on. */
	private static final class Handler {
		final ExcelSheet sheet;
		final boolean rows;
		final int first;
		final int count;

		Handler(ExcelSheet sheet, boolean rows, int first, int count) {
			this.sheet = sheet;
			this.rows = rows;
			this.first = first;
			this.count = count;
		}
	}

	private final List<Handler> handlers = new ArrayList<>();
	/** By sheet name, the rows and the columns holding a value other than zero. */
	private final Map<String, Set<Integer>> nonZeroRows = new HashMap<>();
	private final Map<String, Set<Integer>> nonZeroColumns = new HashMap<>();
	/** By sheet name, the rows and the columns holding a computed value. */
	private final Map<String, Set<Integer>> valueRows = new HashMap<>();
	private final Map<String, Set<Integer>> valueColumns = new HashMap<>();

	/** The count rows from the cell's row on are removed where all their values are zero. */
	public void addRowHandler(@NotNull ExcelCell firstCell, int count) {
		handlers.add(new Handler(firstCell.getSheet(), true, firstCell.getRowIndex(), count));
	}

	/** The count columns from the cell's column on are removed where all their values are zero. */
	public void addColumnHandler(@NotNull ExcelCell firstCell, int count) {
		handlers.add(new Handler(firstCell.getSheet(), false, firstCell.getColumnIndex(), count));
	}

	/** Records the value computed for the cell. */
	public void addValue(@NotNull ExcelCell cell, double value) {
		String sheet = cell.getSheet().getName();
		valueRows.computeIfAbsent(sheet, s -> new HashSet<>()).add(cell.getRowIndex());
		valueColumns.computeIfAbsent(sheet, s -> new HashSet<>()).add(cell.getColumnIndex());
		if (value != 0) {
			nonZeroRows.computeIfAbsent(sheet, s -> new HashSet<>()).add(cell.getRowIndex());
			nonZeroColumns.computeIfAbsent(sheet, s -> new HashSet<>()).add(cell.getColumnIndex());
		}
	}

	/** Removes the registered rows and columns whose computed values are all zero. */
	public void deleteRowsAndOrColumnsIfNecessary() throws ExcelException {
		Map<String, ExcelSheet> sheets = new HashMap<>();
		Map<String, TreeSet<Integer>> rowsToDelete = new HashMap<>();
		Map<String, TreeSet<Integer>> columnsToDelete = new HashMap<>();
		for (Handler handler : handlers) {
			String name = handler.sheet.getName();
			sheets.put(name, handler.sheet);
			Set<Integer> withValues = (handler.rows ? valueRows : valueColumns).getOrDefault(name, Set.of());
			Set<Integer> nonZero = (handler.rows ? nonZeroRows : nonZeroColumns).getOrDefault(name, Set.of());
			TreeSet<Integer> toDelete = (handler.rows ? rowsToDelete : columnsToDelete).computeIfAbsent(name, s -> new TreeSet<>());
			for (int index = handler.first; index < handler.first + handler.count; index++) {
				if (withValues.contains(index) && !nonZero.contains(index)) {
					toDelete.add(index);
				}
			}
		}
		// From the last on, so that removing one doesn't move the ones still to remove.
		for (Map.Entry<String, TreeSet<Integer>> entry : rowsToDelete.entrySet()) {
			for (int row : entry.getValue().descendingSet()) {
				sheets.get(entry.getKey()).removeRow(row);
			}
		}
		for (Map.Entry<String, TreeSet<Integer>> entry : columnsToDelete.entrySet()) {
			for (int column : entry.getValue().descendingSet()) {
				sheets.get(entry.getKey()).removeColumn(column);
			}
		}
	}
}
