package com.calnolio.common.dom.script.elements.properties;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.StaticDataTypeBuilder;

import ln.base_data.DataType;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A variable holding a table. Its columns are the children "Column" of its child "Columns", each
 * with the attributes "name" and "dataType" (the ID of the column's data type).
 */
public abstract class TableValueElement extends AbstractValueElement {

	private final ColumnMetaData columnMetaData;

	/** The rows the table holds itself (the child "Value"), or null. */
	@org.jetbrains.annotations.Nullable
	private final LNElement valueElement;

	protected TableValueElement() {
		this.columnMetaData = new ColumnMetaData();
		this.valueElement = null;
	}

	protected TableValueElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
		this.columnMetaData = readColumns(element);
		this.valueElement = element.getChild("Value");
	}

	private static ColumnMetaData readColumns(LNElement element) {
		ColumnMetaData metaData = new ColumnMetaData();
		LNElement columns = element.getChild("Columns");
		if (columns != null) {
			for (LNElement column : columns.getChildren("Column")) {
				String name = XMLUtil.getString(column, "name", "");
				DataType<?> dataType = DataType.forID(XMLUtil.getInteger(column, "dataType"));
				metaData.addDataColumn(new ColumnConfiguration(name, StaticDataTypeBuilder.getStaticDataTypeBuilder(dataType)));
			}
		}
		return metaData;
	}

	/** The columns of the table. */
	public ColumnMetaData getColumnMetaData() {
		return columnMetaData;
	}

	/** The table the element holds itself (empty where it holds no rows). */
	public Object getValue() {
		return new com.calnolio.lisa.datawrapper.data.ScriptTable(columnMetaData.createDataRowMetaData(), valueElement);
	}

	@Override
	protected void doFillXMLElement(LNElement element) {
		super.doFillXMLElement(element);
		LNElement columns = new LNElement("Columns");
		for (int i = 0; i < columnMetaData.getColumnCount(); i++) {
			columns.addChild(new LNElement("Column").setAttribute("name", columnMetaData.getColumnName(i))
					.setAttribute("dataType", XMLUtil.toString(columnMetaData.getDataTypeBuilder(i).getDataType().getID())));
		}
		element.addChild(columns);
		if (valueElement != null) {
			element.addChild(copy(valueElement));
		}
	}

	private static LNElement copy(LNElement source) {
		LNElement target = new LNElement(source.getName());
		source.getAttributes().forEach(target::setAttribute);
		if (source.getChildren().isEmpty() && source.getText() != null) {
			target.setText(source.getText());
		}
		for (LNElement child : source.getChildren()) {
			target.addChild(copy(child));
		}
		return target;
	}
}
