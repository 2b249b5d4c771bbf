package com.calnolio.common.dom.script.xml;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;

/**
 * Reads and writes script documents.
 */
public class ScriptXMLStreamHandler implements DOMXMLStreamHandler {

	@NotNull
	@Override
	public String getDocumentType() {
		return "script";
	}
}
