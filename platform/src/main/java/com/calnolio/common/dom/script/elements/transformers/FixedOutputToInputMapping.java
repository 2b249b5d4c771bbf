package com.calnolio.common.dom.script.elements.transformers;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.DataTypeBuilder;
import com.calnolio.common.dom.script.elements.StaticDataTypeBuilder;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Unknown;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * A mapping to an output column with a display name. A fixed output column keeps its name and type;
 * the others are named uniquely among the output columns and take the input column's type.
 */
public class FixedOutputToInputMapping extends OutputToInputMapping
{
	@Nullable
	private final Data<?> outputDisplayName;
	private final boolean fixedOutputColumn;
	@Nullable
	private final DataTypeBuilder fixedDataType;


	public FixedOutputToInputMapping(String outputColumn, @Nullable Data<?> outputDisplayName, boolean fixedOutputColumn,
			@Nullable DataTypeBuilder fixedDataType)
	{
		super(outputColumn, fixedDataType == null ? Unknown.TYPE : fixedDataType.getDataType());
		this.outputDisplayName = outputDisplayName;
		this.fixedOutputColumn = fixedOutputColumn;
		this.fixedDataType = fixedDataType;
	}


	public FixedOutputToInputMapping(DOMImportExportHandler importExportHandler, LNElement element)
	{
		super(element);
		this.outputDisplayName = readData(element, "displayName");
		this.fixedOutputColumn = XMLUtil.getBoolean(element, "fixedOutputColumn", false);
		DataType<?> type = XMLUtil.containsAttribute(element, "fixedDataType")
				? DataType.forID(XMLUtil.getInteger(element, "fixedDataType")) : null;
		this.fixedDataType = type == null ? null : StaticDataTypeBuilder.getStaticDataTypeBuilder(type);
	}


	public boolean isFixedOutputColumn()
	{
		return fixedOutputColumn;
	}


	@Nullable
	public DataTypeBuilder getFixedDataType()
	{
		return fixedDataType;
	}


	/** The display name as shown, or the output column's name when there is none. */
	public String getOutputDisplayName()
	{
		String shown = DisplayDataFormatContextManager.toDisplayString(outputDisplayName);
		return shown.isEmpty() ? getOutputColumn() : shown;
	}


	/**
	 * The output column's name, made unique among the used names by a number (Name, Name_2, ...);
	 * the result is added to the used names.
	 */
	public String getUniqueOutputColumnName(Set<String> usedNames)
	{
		String name = getOutputColumn();
		for (int i = 2; usedNames.contains(name); i++)
		{
			name = getOutputColumn() + "_" + i;
		}
		usedNames.add(name);
		return name;
	}


	@Override
	public LNElement getXMLElement(String elementName)
	{
		LNElement element = super.getXMLElement(elementName);
		writeData(element, "displayName", outputDisplayName);
		element.setAttribute("fixedOutputColumn", XMLUtil.toString(fixedOutputColumn));
		if (fixedDataType != null)
		{
			element.setAttribute("fixedDataType", XMLUtil.toString(fixedDataType.getDataType().getID()));
		}
		return element;
	}
}
