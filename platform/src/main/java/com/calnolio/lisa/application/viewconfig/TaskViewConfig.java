package com.calnolio.lisa.application.viewconfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the task list is shown: which task states and columns, the sort order, column widths and
 * whether only the current week is shown.
 */
public class TaskViewConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Byte> taskStates = new ArrayList<>();
	private List<Byte> columnTypes = new ArrayList<>();
	private byte sortType;
	private boolean displayCurrentWeek;
	private final Map<Byte, Integer> columnWidths = new HashMap<>();

	public List<Byte> getTaskStates() {
		return new ArrayList<>(taskStates);
	}

	public void setTaskStates(List<Byte> taskStates) {
		this.taskStates = new ArrayList<>(taskStates);
	}

	public List<Byte> getColumnTypes() {
		return new ArrayList<>(columnTypes);
	}

	public void setColumnTypes(List<Byte> columnTypes) {
		this.columnTypes = new ArrayList<>(columnTypes);
	}

	public byte getSortType() {
		return sortType;
	}

	public void setSortType(byte sortType) {
		this.sortType = sortType;
	}

	public boolean isDisplayCurrentWeek() {
		return displayCurrentWeek;
	}

	public void setDisplayCurrentWeek(boolean displayCurrentWeek) {
		this.displayCurrentWeek = displayCurrentWeek;
	}

	/** The width of the column; null when none was set. */
	public Integer getColumnWidth(byte columnType) {
		return columnWidths.get(columnType);
	}

	public void setColumnWidth(byte columnType, int width) {
		columnWidths.put(columnType, width);
	}
}
