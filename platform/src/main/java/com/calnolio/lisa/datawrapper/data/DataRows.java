/*
 * Turns a column name into its index for the row and meta data types, throwing instead of
 * returning -1.
 */
package com.calnolio.lisa.datawrapper.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Column lookups shared by the row types.
 */
final class DataRows {

	private DataRows() {
	}

	static int indexOf(@NotNull DataRowMetaData metaData, @Nullable String columnName) {
		// A null name counts as missing, so it fails with the same exception as an unknown name.
		int index = columnName == null ? -1 : metaData.getColumnIndex(columnName);
		if (index < 0) {
			throw new IllegalArgumentException("no column " + columnName + " in " + metaData);
		}
		return index;
	}
}
