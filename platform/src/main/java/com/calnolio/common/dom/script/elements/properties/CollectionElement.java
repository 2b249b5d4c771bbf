package com.calnolio.common.dom.script.elements.properties;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * An element grouping other variables of a script; it takes no parameter value itself.
 */
public class CollectionElement extends ScriptElement {

	public CollectionElement() {
	}

	public CollectionElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
