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

	protected TableValueElement() {
		this.columnMetaData = new ColumnMetaData();
	}

	protected TableValueElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
		this.columnMetaData = readColumns(element);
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

	@Override
	protected void doFillXMLElement(LNElement element) {
		super.doFillXMLElement(element);
		LNElement columns = new LNElement("Columns");
		for (int i = 0; i < columnMetaData.getColumnCount(); i++) {
			columns.addChild(new LNElement("Column").setAttribute("name", columnMetaData.getColumnName(i))
					.setAttribute("dataType", XMLUtil.toString(columnMetaData.getDataTypeBuilder(i).getDataType().getID())));
		}
		element.addChild(columns);
	}
}
