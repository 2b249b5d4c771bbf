package com.calnolio.lisa.doc.editor;

import java.util.EnumSet;
import java.util.Set;

/**
 * Shows a document without letting the user change it.
 */
public class ReadOnlyHTMLEditorConfig extends HTMLEditorConfig {

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public Set<HTMLEditorElement> getAvailableElementsToCreate() {
		return EnumSet.noneOf(HTMLEditorElement.class);
	}
}
