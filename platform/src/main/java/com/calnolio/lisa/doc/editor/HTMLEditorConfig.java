package com.calnolio.lisa.doc.editor;

import java.util.EnumSet;
import java.util.Set;

/**
 * What an HTML editor offers: whether it edits at all and which elements a user may create.
 */
public class HTMLEditorConfig {

	/** The elements a user can create in the editor. */
	public enum HTMLEditorElement {
		PARAGRAPH, HEADING, LIST, DOT, TABLE, HYPERLINK, IMAGE, FILE, SYMBOL
	}

	/** Whether the user may change the document. */
	public boolean isEditable() {
		return true;
	}

	public Set<HTMLEditorElement> getAvailableElementsToCreate() {
		return EnumSet.allOf(HTMLEditorElement.class);
	}

	public boolean isCrossReferenceAvailable() {
		return false;
	}

	/** Which document icons can be inserted: 0 none, 1 symbols, 2 symbols and images. */
	public byte getMediaDocumentIconAvailableType() {
		return 0;
	}

	/** Whether a row of buttons for the document (e.g. print) is shown. */
	public boolean shouldShowButtonsPanel() {
		return false;
	}
}
