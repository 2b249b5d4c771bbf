package com.calnolio.common.dom.script.elements.properties;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.base_data.DataType;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * A variable of a script; it is found by its element ID and shown by its name. Its static data
 * type says what values it holds (null for a script table).
 */
public abstract class Variable extends ScriptElement {

	protected Variable() {
	}

	protected Variable(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** The type of the values of the variable; null if it holds a script table. */
	@Nullable
	public abstract DataType<?> getStaticDataType();
}
