package com.calnolio.lisa.datawrapper.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.UserDefinedDataType;

import org.jetbrains.annotations.NotNull;

/**
 * The columns of a data row, in order.
 */
public class DataRowMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<DataColumn> columns;

	public DataRowMetaData() {
		this.columns = new ArrayList<>();
	}

	public DataRowMetaData(@NotNull List<DataColumn> columns) {
		this.columns = new ArrayList<>(columns);
	}

	/** A copy with the same columns that can be changed on its own (the columns themselves can't be changed). */
	@NotNull
	public DataRowMetaData createCopy() {
		return new DataRowMetaData(columns);
	}

	public void addDataColumn(@NotNull DataColumn column) {
		columns.add(column);
	}

	public int getColumnCount() {
		return columns.size();
	}

	@NotNull
	public DataColumn getDataColumn(int index) {
		return columns.get(index);
	}

	@NotNull
	public String getColumnName(int index) {
		return columns.get(index).getColumnName();
	}

	@NotNull
	public UserDefinedDataType getDataType(int index) {
		return columns.get(index).getDataType();
	}

	/**
	 * @throws IllegalArgumentException if there is no column of that name
	 */
	@NotNull
	public UserDefinedDataType getDataType(@NotNull String columnName) {
		return getDataType(DataRows.indexOf(this, columnName));
	}

	/** The index of the column with the name, or -1. */
	public int getColumnIndex(@NotNull String columnName) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getColumnName().equals(columnName)) {
				return i;
			}
		}
		return -1;
	}

	public boolean containsColumnName(@NotNull String columnName) {
		return getColumnIndex(columnName) >= 0;
	}

	/** A read-only view of the columns. */
	@NotNull
	public List<DataColumn> getDataColumnList() {
		return Collections.unmodifiableList(columns);
	}

	/** A copy of the columns. */
	@NotNull
	public List<DataColumn> toDataColumnList() {
		return new ArrayList<>(columns);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataRowMetaData && ((DataRowMetaData) o).columns.equals(columns);
	}

	@Override
	public int hashCode() {
		return columns.hashCode();
	}

	@Override
	public String toString() {
		return columns.toString();
	}
}
