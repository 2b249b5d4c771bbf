package com.calnolio.common.dom.script.elements;

import ln.base_data.DataType;

/**
 * Gives the data type of a column.
 */
public interface DataTypeBuilder
{
	DataType<?> getDataType();
}
