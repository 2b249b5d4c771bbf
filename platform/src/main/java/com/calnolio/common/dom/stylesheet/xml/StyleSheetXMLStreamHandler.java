/*
 * Names the document type "stylesheet" and leaves all reading and writing to the default handler.
 */
package com.calnolio.common.dom.stylesheet.xml;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DefaultDOMXMLStreamHandler;

/** Reads and writes style sheet documents. */
public class StyleSheetXMLStreamHandler extends DefaultDOMXMLStreamHandler {

	@NotNull
	@Override
	public String getDocumentType() {
		return "stylesheet";
	}
}
