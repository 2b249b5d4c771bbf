package com.calnolio.lisa.doc.html;

import java.io.Serializable;
import java.util.List;

/**
 * A node of a media document: a block or inline content.
 */
public abstract class MediaPart implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Adds this part to the buffer of the action, to be put into its editor's document. */
	public void fill(@org.jetbrains.annotations.NotNull com.calnolio.lisa.doc.editor.HTMLEditorAction action) {
		action.getBuffer().add(this);
	}

	/** The list of direct children a modifying browser may change; null for parts without children. */
	List<MediaPart> modifiableChildren() {
		return null;
	}
}
