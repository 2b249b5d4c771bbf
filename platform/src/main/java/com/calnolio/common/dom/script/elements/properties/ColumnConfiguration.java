/*
 * Immutable pair of a column name and its type builder, equal and hashed by both fields.
 */
package com.calnolio.common.dom.script.elements.properties;

import com.calnolio.common.dom.script.elements.DataTypeBuilder;

import java.util.Objects;

/**
 * A column of a pipeline entry's data: its name and how its type is found.
 */
public final class ColumnConfiguration
{
	private final String columnName;
	private final DataTypeBuilder dataTypeBuilder;


	public ColumnConfiguration(String columnName, DataTypeBuilder dataTypeBuilder)
	{
		this.columnName = Objects.requireNonNull(columnName);
		// The builder is unchecked and may be null; Objects.equals and Objects.hash in the methods
		// below allow for that.
		this.dataTypeBuilder = dataTypeBuilder;
	}


	public String getColumnName()
	{
		return columnName;
	}


	public DataTypeBuilder getDataTypeBuilder()
	{
		return dataTypeBuilder;
	}


	@Override
	public boolean equals(Object o)
	{
		// Builders compare by their own equals; for StaticDataTypeBuilder that is identity, which
		// holds because one instance is cached per type.
		return o instanceof ColumnConfiguration && ((ColumnConfiguration) o).columnName.equals(columnName)
				&& Objects.equals(((ColumnConfiguration) o).dataTypeBuilder, dataTypeBuilder);
	}


	@Override
	public int hashCode()
	{
		return Objects.hash(columnName, dataTypeBuilder);
	}


	@Override
	public String toString()
	{
		return columnName;
	}
}
