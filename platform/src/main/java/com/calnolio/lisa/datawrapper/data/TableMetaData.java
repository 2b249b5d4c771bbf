/*
 * Pairs a table name with its own copy of the column list. Callers get the columns only as a
 * read-only view or as a new DataRowMetaData, so the stored list isn't changed from outside.
 */
package com.calnolio.lisa.datawrapper.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A database table: its name and columns.
 */
public final class TableMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<DataColumn> columns;

	public TableMetaData(@NotNull String name, @NotNull List<DataColumn> columns) {
		this.name = name;
		this.columns = new ArrayList<>(columns);
	}

	@NotNull
	public String getName() {
		return name;
	}

	/** The columns, read-only. */
	@NotNull
	public List<DataColumn> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	@NotNull
	public DataRowMetaData toDataRowMetaData() {
		return new DataRowMetaData(columns);
	}

	@Override
	public String toString() {
		// Appends the list's bracketed form; for example, table "orders" with column "id" gives
		// "orders[id (type)]".
		return name + columns;
	}
}
