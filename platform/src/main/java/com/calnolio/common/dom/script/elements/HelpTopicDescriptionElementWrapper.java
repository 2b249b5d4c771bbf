package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMDescriptionRootNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpTopic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The documentation node of a document shown as a help topic, titled with the name of the node
 * the document belongs to.
 */
public class HelpTopicDescriptionElementWrapper implements HelpTopic<AbstractDOMNode>, com.calnolio.lisa.doc.MediaDocumentProvider {

	private final String title;
	private final AbstractDOMNode descriptionNode;
	private final long objectID;

	public HelpTopicDescriptionElementWrapper(@NotNull String title, @NotNull AbstractDOMNode descriptionNode, long objectID) {
		this.title = title;
		this.descriptionNode = descriptionNode;
		this.objectID = objectID;
	}

	@NotNull
	@Override
	public String getTitle() {
		return title;
	}

	/** The text of the documentation. */
	@NotNull
	@Override
	public String getText() {
		MediaDocument document = getMediaDocument();
		return document == null ? "" : document.getText(true);
	}

	@NotNull
	public AbstractDOMNode getContent() {
		return descriptionNode;
	}

	/** The object ID of the node the document belongs to. */
	public long getObjectID() {
		return objectID;
	}

	/** The text of the documentation; null where the node holds none. */
	@Nullable
	public MediaDocument getMediaDocument() {
		return descriptionNode instanceof DOMDescriptionRootNode ? ((DOMDescriptionRootNode) descriptionNode).getMediaDocument() : null;
	}

	/** The number of elements below the documentation node. */
	public int getChildCount() {
		return descriptionNode.getChildren().size();
	}
}
