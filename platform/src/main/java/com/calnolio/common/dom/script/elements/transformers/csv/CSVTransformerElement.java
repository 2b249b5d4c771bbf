package com.calnolio.common.dom.script.elements.transformers.csv;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.connections.CalnoLioHTTPConnectionElement;
import com.calnolio.common.dom.script.elements.connections.HTTPConnectionElement;

import ln.xml.LNElement;

/**
 * A task that writes rows to a CSV file. The file goes to a file connection, named by its
 * element ID in the property "target".
 */
public class CSVTransformerElement extends ScriptElement {

	public static final String TARGET = "target";

	public CSVTransformerElement() {
	}

	public CSVTransformerElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** Whether the file is written to a web address. */
	public boolean hasHttpTarget() {
		ScriptElement target = resolveReference(TARGET);
		return target instanceof HTTPConnectionElement || target instanceof CalnoLioHTTPConnectionElement;
	}
}
