package com.calnolio.common.dom.script.elements.connections;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * A connection to a file on this computer; its location is the file's path.
 */
public class FileConnectionElement extends FileBasedConnectionElement {

	public FileConnectionElement() {
	}

	public FileConnectionElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
