package com.calnolio.lisa.datawrapper.data;

import ln.base_data.Data;
import ln.source.api.ScriptExecutionException;

import org.jetbrains.annotations.Nullable;

/**
 * The row a transformer fills and hands on: set the values, then write() passes them to the
 * next step.
 */
public interface OutputDataRow extends InputDataRow {

	void set(int index, @Nullable Data value);

	/**
	 * @throws IllegalArgumentException if there is no column of that name
	 */
	default void set(@Nullable String columnName, @Nullable Data value) {
		set(DataRows.indexOf(getMetaData(), columnName), value);
	}

	/** Hands the current values on. */
	void write() throws ScriptExecutionException;
}
