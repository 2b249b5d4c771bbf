/*
 * Concrete table variable that adds nothing to TableValueElement, whose constructors create or
 * read the columns and stored rows.
 */
package com.calnolio.common.dom.script.elements.properties;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * A table variable of a script.
 */
public class ScriptTableElement extends TableValueElement {

	public ScriptTableElement() {
	}

	public ScriptTableElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
