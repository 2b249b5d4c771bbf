/*
 * Tree node for a folder, with a leaf flag telling views to show it without children.
 */
package com.calnolio.identifiable.shared.datamodel;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * A folder in a tree. A folder marked as leaf is shown without children.
 */
public class FolderTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	private final boolean leaf;

	public FolderTreeDataNode(long objectID, NameData nameData, String delegateClass, boolean leaf, URIPath uriPath) {
		super(objectID, nameData, delegateClass, uriPath);
		this.leaf = leaf;
	}

	public boolean isLeaf() {
		return leaf;
	}

	@Override
	public TreeDataNode stripToTreeDataNode() {
		// Builds the copy as a FolderTreeDataNode so the leaf flag survives stripping, then passes
		// this node to updateBy.
		FolderTreeDataNode node = new FolderTreeDataNode(getObjectID(), getNameData(), getDelegateClass(), leaf, getUriPath());
		node.updateBy(this);
		return node;
	}
}
