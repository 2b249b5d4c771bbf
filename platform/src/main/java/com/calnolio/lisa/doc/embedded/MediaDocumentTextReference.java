package com.calnolio.lisa.doc.embedded;

import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to the text of another topic, shown in place with the given character and
 * paragraph styles for its first paragraph.
 */
public class MediaDocumentTextReference extends MediaDocumentObject {

	private static final long serialVersionUID = 1L;

	private final long referencedTopicOID;
	@Nullable
	private final String characterStyleID;
	@Nullable
	private final String paragraphStyleID;
	/** The referenced topic's document where it was loaded with this reference; not stored with the document, nor sent. */
	@Nullable
	private transient MediaDocument referencedDocument;

	public MediaDocumentTextReference(int objectID, long referencedTopicOID, @Nullable String characterStyleID,
			@Nullable String paragraphStyleID) {
		super(objectID);
		this.referencedTopicOID = referencedTopicOID;
		this.characterStyleID = characterStyleID;
		this.paragraphStyleID = paragraphStyleID;
	}

	public long getReferencedTopicOID() {
		return referencedTopicOID;
	}

	@Nullable
	public String getCharacterStyleID() {
		return characterStyleID;
	}

	@Nullable
	public String getParagraphStyleID() {
		return paragraphStyleID;
	}

	@Nullable
	public MediaDocument getReferencedDocument() {
		return referencedDocument;
	}

	public void setReferencedDocument(@Nullable MediaDocument referencedDocument) {
		this.referencedDocument = referencedDocument;
	}

	/**
	 * Copies of the blocks of the referenced text, free to be changed.
	 *
	 * @throws IllegalStateException where the referenced text isn't loaded
	 */
	@NotNull
	public java.util.List<com.calnolio.lisa.doc.html.MediaBlock> getBlocks(@NotNull com.calnolio.lisa.doc.MediaDocumentSource source) {
		if (referencedDocument == null) {
			throw new IllegalStateException("the referenced text of " + this + " isn't loaded");
		}
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
				out.writeObject(new java.util.ArrayList<>(referencedDocument.getBlockChildren()));
			}
			try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
				@SuppressWarnings("unchecked")
				java.util.List<com.calnolio.lisa.doc.html.MediaBlock> blocks = (java.util.List<com.calnolio.lisa.doc.html.MediaBlock>) in.readObject();
				return blocks;
			}
		} catch (java.io.IOException | ClassNotFoundException e) {
			throw new IllegalStateException("can't copy the blocks of " + this, e);
		}
	}

	@Override
	public String toString() {
		return "TextReference[" + getObjectID() + ", " + referencedTopicOID + "]";
	}
}
