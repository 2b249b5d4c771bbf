package com.calnolio.common.dom.dashboard.elements.ui;

import org.jetbrains.annotations.Nullable;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.DataTypeBuilder;
import com.calnolio.common.dom.script.elements.StaticDataTypeBuilder;
import com.calnolio.common.dom.script.elements.properties.Variable;

import ln.base_data.DataType;
import ln.base_data.text.VarChar;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * An input field: a variable holding one value of a fixed data type (property "dataType", the ID
 * of the type; text where none is given).
 */
public class InputFieldElement extends Variable {

	public static final String DATA_TYPE = "dataType";

	private DataTypeBuilder dataTypeBuilder;

	public InputFieldElement() {
		this.dataTypeBuilder = StaticDataTypeBuilder.getStaticDataTypeBuilder(VarChar.TYPE);
	}

	public InputFieldElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
		DataType<?> dataType = XMLUtil.containsAttribute(element, DATA_TYPE)
				? DataType.forID(XMLUtil.getInteger(element, DATA_TYPE)) : null;
		this.dataTypeBuilder = StaticDataTypeBuilder.getStaticDataTypeBuilder(dataType != null ? dataType : VarChar.TYPE);
	}

	public DataTypeBuilder getDataTypeBuilder() {
		return dataTypeBuilder;
	}

	public void setDataTypeBuilder(DataTypeBuilder dataTypeBuilder) {
		this.dataTypeBuilder = dataTypeBuilder;
		setProperty(DATA_TYPE, XMLUtil.toString(dataTypeBuilder.getDataType().getID()));
	}

	/** The data type of the field's value. */
	@Nullable
	public DataType getStaticDataType() {
		return dataTypeBuilder.getDataType();
	}
}
