package com.calnolio.common.dom.script.elements.properties;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.base_data.DataType;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * A variable of a script; it is found by its element ID and shown by its name. Its static data
 * type says what values it holds (null for a script table).
 */
public abstract class Variable extends AbstractValueElement {

	/** The value the variable holds itself (the child "Value", its attribute "data" an encoded value), or null. */
	@Nullable
	private final LNElement valueElement;

	protected Variable() {
		this.valueElement = null;
	}

	protected Variable(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
		this.valueElement = element.getChild("Value");
	}

	/**
	 * The value the variable holds itself (its NIL where none is given); null for a script table
	 * or where the stored text is no value of its type.
	 */
	@Nullable
	public ln.base_data.Data getValue() {
		DataType<?> type = getStaticDataType();
		if (type == null) {
			return null;
		}
		if (valueElement == null) {
			return type.NIL();
		}
		return ln.base_encode.Encodings.tryDecodeFromXML(valueElement.getValue("data"), ln.base_data.Data.class);
	}

	/** The type of the values of the variable; null if it holds a script table. */
	@Nullable
	public abstract DataType<?> getStaticDataType();
}
