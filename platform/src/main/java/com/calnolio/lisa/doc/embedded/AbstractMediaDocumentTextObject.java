package com.calnolio.lisa.doc.embedded;

import com.calnolio.lisa.doc.MediaDocumentSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An embedded object shown as text in a character style (cross-reference, place holder ...). */
public abstract class AbstractMediaDocumentTextObject extends MediaDocumentObject {

	private static final long serialVersionUID = 1L;

	protected AbstractMediaDocumentTextObject(int objectID) {
		super(objectID);
	}

	@Nullable
	public abstract String getCharacterStyleID();

	/** The text the object shows in documents of the source. */
	@NotNull
	public abstract String getText(@NotNull MediaDocumentSource source);
}
