package com.calnolio.common.dom.script.elements.connections;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * A connection to a file at a web address (HTTP or HTTPS).
 */
public class HTTPConnectionElement extends FileBasedConnectionElement {

	public HTTPConnectionElement() {
	}

	public HTTPConnectionElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
