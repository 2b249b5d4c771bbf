package com.calnolio.lisa.doc.editor;

import java.awt.Color;

import com.calnolio.lisa.doc.embedded.MediaDocumentObject;

import org.jetbrains.annotations.NotNull;

/** Tells an {@link HTMLEditor} which embedded objects to frame, how thick and in which color. */
public interface HTMLEditorObjectBorderModel {

	/** The border width in pixels; 0 for none. */
	int getBorderStroke(@NotNull MediaDocumentObject object);

	@NotNull
	Color getBorderColor(@NotNull MediaDocumentObject object);
}
