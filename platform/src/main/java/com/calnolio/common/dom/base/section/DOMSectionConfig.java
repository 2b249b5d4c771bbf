package com.calnolio.common.dom.base.section;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;

/**
 * The configuration of a section that edits one kind of document: how its files are read and
 * written and which extension they carry.
 */
public abstract class DOMSectionConfig {

	@NotNull
	public abstract DOMXMLStreamHandler createDOMXMLStreamHandler();

	/** The file name extension of the documents, without the dot. */
	@NotNull
	public abstract String getFileExtension();
}
