package com.calnolio.common.dom.base.section;

import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.common.dom.base.node.AbstractDOMRootNode;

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

	/** A new document of the kind, holding no elements yet. */
	@NotNull
	public abstract AbstractDOMRootNode createEmptyDocument();

	/**
	 * Adds the entries of the kind of document to the toolbar of an editing section; none by default.
	 *
	 * @param sectionIsOpen whether the section is shown in a window of its own
	 */
	public void fillToolBar(@NotNull com.calnolio.lisa.applicationframe.toolbar.ToolBar toolBar, @NotNull DOMExplorerDetailSection section,
			boolean sectionIsOpen) {
	}
}
