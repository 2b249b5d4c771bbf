package com.calnolio.common.dom.script.elements.transformers;

import com.calnolio.lisa.datawrapper.data.InputDataRow;

import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.other.Unknown;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Says where the value of an output column comes from: an input column, or a fixed value.
 */
public class OutputToInputMapping
{
	private final String outputColumn;
	@Nullable
	private String inputColumn;
	private boolean useInputColumn;
	@Nullable
	private Data<?> fixedValue;


	/** A mapping that takes its value from an input column still to be chosen. */
	public OutputToInputMapping(String outputColumn, DataType<?> outputType)
	{
		this.outputColumn = Objects.requireNonNull(outputColumn);
		this.useInputColumn = true;
		this.fixedValue = outputType.NIL();
	}


	/** A mapping with a fixed value, given as text and taken as a value of the output type. */
	public OutputToInputMapping(String outputColumn, DataType<?> outputType, String fixedValue)
	{
		this.outputColumn = Objects.requireNonNull(outputColumn);
		this.useInputColumn = false;
		this.fixedValue = outputType.convert(Text.valueOf(fixedValue));
	}


	/** Reads what {@link #getXMLElement(String)} wrote; a fixed value of an unknown type reads as {@link Unknown}. */
	public OutputToInputMapping(LNElement element)
	{
		this.outputColumn = XMLUtil.getString(element, "outputColumn");
		this.inputColumn = XMLUtil.getStringOrNull(element, "inputColumn");
		this.useInputColumn = XMLUtil.getBoolean(element, "useInputColumn", true);
		this.fixedValue = readData(element, "fixedValue");
	}


	public String getOutputColumn()
	{
		return outputColumn;
	}


	@Nullable
	public String getInputColumn()
	{
		return inputColumn;
	}


	public void setInputColumn(@Nullable String inputColumn)
	{
		this.inputColumn = inputColumn;
	}


	public boolean isUseInputColumn()
	{
		return useInputColumn;
	}


	public void setUseInputColumn(boolean useInputColumn)
	{
		this.useInputColumn = useInputColumn;
	}


	@Nullable
	public Data getFixedValue()
	{
		return fixedValue;
	}


	public void setFixedValue(@Nullable Data fixedValue)
	{
		this.fixedValue = fixedValue;
	}


	/** Either an input column is chosen or a fixed value is given. */
	public boolean isValid()
	{
		if (useInputColumn)
		{
			return !StringUtil.isEmpty(inputColumn);
		}
		return fixedValue != null && !fixedValue.isNIL();
	}


	/** The value of the output column for the row. */
	public Data getValue(InputDataRow row)
	{
		if (useInputColumn)
		{
			return StringUtil.isEmpty(inputColumn) ? Unknown.NIL : row.getData(inputColumn);
		}
		return fixedValue == null ? Unknown.NIL : fixedValue;
	}


	public LNElement getXMLElement(String elementName)
	{
		LNElement element = new LNElement(elementName);
		element.setAttribute("outputColumn", outputColumn);
		if (inputColumn != null)
		{
			element.setAttribute("inputColumn", inputColumn);
		}
		element.setAttribute("useInputColumn", XMLUtil.toString(useInputColumn));
		writeData(element, "fixedValue", fixedValue);
		return element;
	}


	/** Writes the value as its type's id and its encoding, under name + "Type" and name. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected static void writeData(LNElement element, String name, @Nullable Data<?> value)
	{
		if (value != null)
		{
			DataType type = value.getDataType();
			element.setAttribute(name + "Type", XMLUtil.toString(type.getID()));
			element.setAttribute(name, type.encode(value));
		}
	}


	/** Reads what {@link #writeData} wrote: null when absent, {@link Unknown#NIL} for an unknown type. */
	@Nullable
	protected static Data<?> readData(LNElement element, String name)
	{
		if (!XMLUtil.containsAttribute(element, name + "Type"))
		{
			return null;
		}
		DataType<?> type = DataType.forID(XMLUtil.getInteger(element, name + "Type"));
		try {
			return type == null ? Unknown.NIL : type.decode(XMLUtil.getString(element, name));
		} catch (ln.base_encode.DecodingException e) {
			throw new IllegalArgumentException("invalid value of " + name, e);
		}
	}


	@Override
	public String toString()
	{
		return outputColumn + " <- " + (useInputColumn ? inputColumn : String.valueOf(fixedValue));
	}
}
