package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.script.elements.properties.ColumnConfiguration;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.DataType;
import ln.base_data.other.UserDefinedDataType;

import org.jetbrains.annotations.Nullable;

/**
 * The ordered columns of a pipeline entry's input or output.
 */
public class ColumnMetaData
{
	private final List<ColumnConfiguration> columns = new ArrayList<>();


	public ColumnMetaData()
	{
	}


	public ColumnMetaData(List<ColumnConfiguration> columns)
	{
		this.columns.addAll(columns);
	}


	public void addDataColumn(ColumnConfiguration column)
	{
		columns.add(column);
	}


	public List<ColumnConfiguration> getColumns()
	{
		return Collections.unmodifiableList(columns);
	}


	public int getColumnCount()
	{
		return columns.size();
	}


	public String getColumnName(int index)
	{
		return columns.get(index).getColumnName();
	}


	/** The index of the column, or -1. */
	public int indexOf(String columnName)
	{
		for (int i = 0; i < columns.size(); i++)
		{
			if (columns.get(i).getColumnName().equals(columnName))
			{
				return i;
			}
		}
		return -1;
	}


	public boolean containsColumnName(String columnName)
	{
		return indexOf(columnName) >= 0;
	}


	/** The type of the column at the index, or null when there is no such column. */
	@Nullable
	public DataTypeBuilder getDataTypeBuilder(int index)
	{
		return index >= 0 && index < columns.size() ? columns.get(index).getDataTypeBuilder() : null;
	}


	@Nullable
	public DataTypeBuilder getDataTypeBuilder(String columnName)
	{
		return getDataTypeBuilder(indexOf(columnName));
	}


	/** The columns as the metadata of data rows: each with its name and its type as user defined type. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DataRowMetaData createDataRowMetaData()
	{
		DataRowMetaData metaData = new DataRowMetaData();
		for (ColumnConfiguration column : columns)
		{
			metaData.addDataColumn(new DataColumn(column.getColumnName(),
					UserDefinedDataType.valueOf((DataType) column.getDataTypeBuilder().getDataType())));
		}
		return metaData;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof ColumnMetaData && ((ColumnMetaData) o).columns.equals(columns);
	}


	@Override
	public int hashCode()
	{
		return columns.hashCode();
	}


	@Override
	public String toString()
	{
		return columns.toString();
	}
}
