/*
 * Holds a column's name, data type and key flag, all set once in the constructor, and writes the
 * column as an XML element. Equality and hash use all three fields, so lists of columns in
 * DataRowMetaData and TableMetaData compare column by column.
 */
package com.calnolio.lisa.datawrapper.data;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.other.UserDefinedDataType;
import ln.base_encode.Encodings;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A named, typed column of a data row; a key column is part of its table's key.
 */
public final class DataColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String columnName;
	private final UserDefinedDataType<?> dataType;
	private final boolean key;

	public DataColumn(@NotNull String columnName, @NotNull UserDefinedDataType<?> dataType) {
		// A column made with this constructor is never a key column.
		this(columnName, dataType, false);
	}

	public DataColumn(@NotNull String columnName, @NotNull UserDefinedDataType<?> dataType, boolean key) {
		this.columnName = columnName;
		this.dataType = dataType;
		this.key = key;
	}

	@NotNull
	public String getColumnName() {
		return columnName;
	}

	@NotNull
	public UserDefinedDataType<?> getDataType() {
		return dataType;
	}

	public boolean isKey() {
		return key;
	}

	/** The column as element "DataColumn" with attributes name, dataType (encoded) and key. */
	@NotNull
	public LNElement getLNXMLElement() {
		LNElement element = new LNElement("DataColumn");
		element.setAttribute("name", columnName);
		// The data type is stored as the string from Encodings.encodeToXML, and the key flag as
		// "true" or "false".
		element.setAttribute("dataType", Encodings.encodeToXML(dataType));
		element.setAttribute("key", Boolean.toString(key));
		return element;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DataColumn)) {
			return false;
		}
		DataColumn c = (DataColumn) o;
		// A column is equal only when its name, data type and key flag all match; null and other
		// types fail the instanceof test before any field is read.
		return c.columnName.equals(columnName) && c.dataType.equals(dataType) && c.key == key;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal columns have equal hashes.
		return Objects.hash(columnName, dataType, key);
	}

	@Override
	public String toString() {
		// A key column named "id" prints as "id (" + type + ", key)"; without the key flag the ",
		// key" part is left out.
		return columnName + " (" + dataType + (key ? ", key" : "") + ")";
	}
}
