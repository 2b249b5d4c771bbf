package com.calnolio.sarah.shared.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.util.Objects;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * A link in a tree to a node (its owner) that lives in the tree of another section.
 */
public class LinkTreeDataNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final TreeDataNode owner;
	@NotNull
	private final String treeSectionKey;

	public LinkTreeDataNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath, @NotNull TreeDataNode owner,
			@NotNull String treeSectionKey) {
		super(objectID, nameData, delegateClass, uriPath);
		this.owner = Objects.requireNonNull(owner);
		this.treeSectionKey = Objects.requireNonNull(treeSectionKey);
	}

	/** The node the link points to. */
	@NotNull
	public TreeDataNode getOwner() {
		return owner;
	}

	/** The key of the section whose tree holds the owner. */
	@NotNull
	public String getTreeSectionKey() {
		return treeSectionKey;
	}
}
