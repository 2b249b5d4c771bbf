package com.calnolio.sarah.shared.misc;

import java.io.Serializable;
import java.util.List;

import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the client is told of a node of a tree: the tree it stands in and the kinds of node it takes.
 */
public class NodeInfoContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The multidimensional tree a node stands in, its kind and the kinds of node it may hold. */
	public static final class TreeInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		public enum TreeType {
			CONSOLIDATED_FINANCIAL_STATEMENT, FAST_CLOSE
		}

		private final long multidimensionalTreeOID;
		private final TreeType treeType;
		private final List<NodeID> addableNodeIDs;

		public TreeInfo(long multidimensionalTreeOID, @NotNull TreeType treeType, @NotNull List<NodeID> addableNodeIDs) {
			this.multidimensionalTreeOID = multidimensionalTreeOID;
			this.treeType = treeType;
			this.addableNodeIDs = List.copyOf(addableNodeIDs);
		}

		/** The kinds of node the tree may hold. */
		@NotNull
		public List<NodeID> getAddableNodeIDs() {
			return addableNodeIDs;
		}

		public long getMultidimensionalTreeOID() {
			return multidimensionalTreeOID;
		}

		@NotNull
		public TreeType getTreeType() {
			return treeType;
		}
	}

	private final TreeInfo treeInfo;

	/** @param treeInfo the tree the node stands in; null for a node outside multidimensional trees */
	public NodeInfoContainer(@Nullable TreeInfo treeInfo) {
		this.treeInfo = treeInfo;
	}

	@Nullable
	public TreeInfo getTreeInfo() {
		return treeInfo;
	}

	private List<NodeID> addableNodeIDs = List.of();
	private boolean cuttable = true;
	private boolean copyable = true;
	@Nullable
	private String propertiesDialogGeneratorJavaClassName;
	private String additionalUserActionListControllerJavaClassName;

	/** The kinds of node the node's own rules let be added below it (those of its tree aside); none unless set. */
	@NotNull
	public List<NodeID> getAddableNodeIDs() {
		return addableNodeIDs;
	}

	public NodeInfoContainer setAddableNodeIDs(@NotNull List<NodeID> addableNodeIDs) {
		this.addableNodeIDs = List.copyOf(addableNodeIDs);
		return this;
	}

	/** Whether nodes of this kind may be cut (moved elsewhere); true unless set otherwise. */
	public boolean isCuttable() {
		return cuttable;
	}

	public NodeInfoContainer setCuttable(boolean cuttable) {
		this.cuttable = cuttable;
		return this;
	}

	/** Whether nodes of this kind may be copied; true unless set otherwise. */
	public boolean isCopyable() {
		return copyable;
	}

	public NodeInfoContainer setCopyable(boolean copyable) {
		this.copyable = copyable;
		return this;
	}

	/** The generator of the properties dialog of nodes of this kind; null for the basic properties. */
	@Nullable
	public String getPropertiesDialogGeneratorJavaClassName() {
		return propertiesDialogGeneratorJavaClassName;
	}

	public NodeInfoContainer setPropertiesDialogGeneratorJavaClassName(@Nullable String className) {
		this.propertiesDialogGeneratorJavaClassName = className;
		return this;
	}

	/** The client class of the additional actions of the node's popup; null where there are none. */
	@Nullable
	public String getAdditionalUserActionListControllerJavaClassName() {
		return additionalUserActionListControllerJavaClassName;
	}

	public NodeInfoContainer setAdditionalUserActionListControllerJavaClassName(@Nullable String className) {
		this.additionalUserActionListControllerJavaClassName = className;
		return this;
	}
}
