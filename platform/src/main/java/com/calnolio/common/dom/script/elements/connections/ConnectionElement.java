package com.calnolio.common.dom.script.elements.connections;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * A connection of a script to a data source or target (database, file, web address, ...);
 * elements refer to it by its element ID.
 */
public abstract class ConnectionElement extends ScriptElement {

	protected ConnectionElement() {
	}

	protected ConnectionElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
