package com.calnolio.lisa.doc.embedded;

import com.calnolio.lisa.doc.html.MediaDocument;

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
	/** The referenced topic's document where it was loaded with this reference. */
	@Nullable
	private MediaDocument referencedDocument;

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

	@Override
	public String toString() {
		return "TextReference[" + getObjectID() + ", " + referencedTopicOID + "]";
	}
}
