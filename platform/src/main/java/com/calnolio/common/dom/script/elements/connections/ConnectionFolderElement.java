/*
 * Folder element for connections that adds no state or behaviour to ScriptElement; the second
 * constructor rebuilds it from a stored XML element through the import handler.
 */
package com.calnolio.common.dom.script.elements.connections;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * A folder holding connections and further connection folders.
 */
public class ConnectionFolderElement extends ScriptElement {

	public ConnectionFolderElement() {
	}

	public ConnectionFolderElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
