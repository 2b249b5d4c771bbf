package com.calnolio.lisa.doc.embedded;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A place holder of a publishing node: where the document is shown, the text the node gives the
 * place holder (known by its UUID) stands in its place.
 */
public class MediaDocumentPlaceHolder extends AbstractMediaDocumentTextObject {

	private static final long serialVersionUID = 1L;

	private final boolean created;
	private final long publishingNodeOID;
	private final UUID referencePlaceHolderUUID;
	@Nullable
	private final String characterStyleID;
	/** The text the place holder stands for, where it was resolved when loading; not stored with the document, nor sent. */
	@Nullable
	private transient String referencedText;

	/**
	 * @param created whether the place holder was just made in the editor (false where it was loaded)
	 */
	public MediaDocumentPlaceHolder(int objectID, boolean created, long publishingNodeOID, @NotNull UUID referencePlaceHolderUUID,
			@Nullable String characterStyleID) {
		super(objectID);
		this.created = created;
		this.publishingNodeOID = publishingNodeOID;
		this.referencePlaceHolderUUID = referencePlaceHolderUUID;
		this.characterStyleID = characterStyleID;
	}

	public boolean isCreated() {
		return created;
	}

	public long getPublishingNodeOID() {
		return publishingNodeOID;
	}

	@NotNull
	public UUID getReferencePlaceHolderUUID() {
		return referencePlaceHolderUUID;
	}

	@Override
	@Nullable
	public String getCharacterStyleID() {
		return characterStyleID;
	}

	@Nullable
	public String getReferencedText() {
		return referencedText;
	}

	public void setReferencedText(@Nullable String referencedText) {
		this.referencedText = referencedText;
	}

	/** The referencedText; a place holder just inserted, or loaded without it, takes it from the source once; empty where there is none. */
	@Override
	@NotNull
	public String getText(@NotNull com.calnolio.lisa.doc.MediaDocumentSource source) {
		if (referencedText == null) {
			referencedText = source.resolvePlaceHolderText(this);
		}
		return referencedText == null ? "" : referencedText;
	}

	@Override
	public String toString() {
		return "PlaceHolder[" + getObjectID() + ", " + publishingNodeOID + ", " + referencePlaceHolderUUID + "]";
	}
}
