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

	protected Variable() {
	}

	protected Variable(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** The property holding the variable's own value, encoded with its static data type. */
	public static final String VALUE = "value";

	/**
	 * The value the variable holds itself (its NIL where none is given); null for a script table
	 * or where the stored text is no value of its type.
	 */
	@Nullable
	@SuppressWarnings({"unchecked", "rawtypes"})
	public ln.base_data.Data getValue() {
		DataType type = getStaticDataType();
		if (type == null) {
			return null;
		}
		String encoded = getProperty(VALUE);
		if (encoded == null) {
			return type.NIL();
		}
		try {
			return type.decode(encoded);
		} catch (ln.base_encode.DecodingException e) {
			return null;
		}
	}

	/** The type of the values of the variable; null if it holds a script table. */
	@Nullable
	public abstract DataType<?> getStaticDataType();
}
