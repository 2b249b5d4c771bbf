package com.calnolio.lisa.doc.embedded;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link to another topic, shown as the reference text in the given character style.
 */
public class MediaDocumentCrossReference extends AbstractMediaDocumentTextObject {

	private static final long serialVersionUID = 1L;

	private final boolean created;
	private final long topicReferenceOID;
	@Nullable
	private final String referenceText;
	@Nullable
	private final String toolTip;
	@Nullable
	private final String characterStyleID;

	/**
	 * @param created whether the reference was just made in the editor (false where it was loaded)
	 */
	public MediaDocumentCrossReference(int objectID, boolean created, long topicReferenceOID, @Nullable String referenceText,
			@Nullable String toolTip, @Nullable String characterStyleID) {
		super(objectID);
		this.created = created;
		this.topicReferenceOID = topicReferenceOID;
		this.referenceText = referenceText;
		this.toolTip = toolTip;
		this.characterStyleID = characterStyleID;
	}

	public boolean isCreated() {
		return created;
	}

	public long getTopicReferenceOID() {
		return topicReferenceOID;
	}

	@Nullable
	public String getReferenceText() {
		return referenceText;
	}

	@Nullable
	public String getToolTip() {
		return toolTip;
	}

	@Override
	@Nullable
	public String getCharacterStyleID() {
		return characterStyleID;
	}

	/** The referenceText; empty where there is none. */
	@Override
	@NotNull
	public String getText(@NotNull com.calnolio.lisa.doc.MediaDocumentSource source) {
		return referenceText == null ? "" : referenceText;
	}

	@Override
	public String toString() {
		return "CrossReference[" + getObjectID() + ", " + topicReferenceOID + ", " + referenceText + "]";
	}
}
