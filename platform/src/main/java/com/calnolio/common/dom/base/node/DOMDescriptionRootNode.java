package com.calnolio.common.dom.base.node;

import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.lisa.doc.html.MediaDocument;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The documentation of a document (script, dashboard, program): its text (property "description")
 * and the description elements below it.
 */
public class DOMDescriptionRootNode extends ScriptElement {

	public static final String DESCRIPTION = "description";

	public DOMDescriptionRootNode() {
	}

	public DOMDescriptionRootNode(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** The text of the documentation (empty where there is none). */
	@NotNull
	public MediaDocument getMediaDocument() {
		return MediaDocument.fromString(getProperty(DESCRIPTION), true);
	}

	public void setDescription(@NotNull String text) {
		setProperty(DESCRIPTION, text);
	}
}
