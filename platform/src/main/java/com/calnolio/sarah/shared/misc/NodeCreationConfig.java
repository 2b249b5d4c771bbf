/*
 * Carries a request to create a node: the node type and parent are required and checked for null
 * at construction, the blueprint is optional and fixed, and the tree information is the one
 * mutable part, set afterwards through setTreeInfo and null until then.
 */
package com.calnolio.sarah.shared.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.io.Serializable;
import java.util.Objects;

import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a new node is to be: its node type, its parent, the blueprint it is built from (if any)
 * and the tree it is created in.
 */
public class NodeCreationConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final NodeID nodeID;
	@NotNull
	private final TreeDataNode parentNode;
	@Nullable
	private final ProgramTypeAddableChildDetailsContainer blueprintConfiguration;
	@Nullable
	private NodeInfoContainer.TreeInfo treeInfo;

	public NodeCreationConfig(@NotNull NodeID nodeID, @NotNull TreeDataNode parentNode) {
		// Creates a request without a blueprint, so getBlueprintConfiguration returns null.
		this(nodeID, parentNode, null);
	}

	public NodeCreationConfig(@NotNull NodeID nodeID, @NotNull TreeDataNode parentNode,
			@Nullable ProgramTypeAddableChildDetailsContainer blueprintConfiguration) {
		this.nodeID = Objects.requireNonNull(nodeID);
		this.parentNode = Objects.requireNonNull(parentNode);
		this.blueprintConfiguration = blueprintConfiguration;
	}

	@NotNull
	public NodeID getNodeID() {
		return nodeID;
	}

	@NotNull
	public TreeDataNode getParentNode() {
		return parentNode;
	}

	@Nullable
	public ProgramTypeAddableChildDetailsContainer getBlueprintConfiguration() {
		return blueprintConfiguration;
	}

	@Nullable
	public NodeInfoContainer.TreeInfo getTreeInfo() {
		return treeInfo;
	}

	public void setTreeInfo(@Nullable NodeInfoContainer.TreeInfo treeInfo) {
		this.treeInfo = treeInfo;
	}

	@Override
	public String toString() {
		// Shows only the node type and parent; the blueprint and tree information are left out.
		return "NodeCreationConfig[" + nodeID + " under " + parentNode + "]";
	}
}
