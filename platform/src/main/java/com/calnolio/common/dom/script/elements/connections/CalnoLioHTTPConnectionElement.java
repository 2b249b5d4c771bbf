package com.calnolio.common.dom.script.elements.connections;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * A connection to a file served by another server of the product over HTTP(S).
 */
public class CalnoLioHTTPConnectionElement extends FileBasedConnectionElement {

	public CalnoLioHTTPConnectionElement() {
	}

	public CalnoLioHTTPConnectionElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
