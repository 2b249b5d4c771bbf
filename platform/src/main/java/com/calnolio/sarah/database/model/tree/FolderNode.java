package com.calnolio.sarah.database.model.tree;

import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A folder of a tree; it may hold folders, text documents and files. A plain folder makes its
 * task handler only with its first task; TaskableFolderNode makes it at once.
 */
public class FolderNode extends TaskableNode {

	public FolderNode() {
		super(false);
	}

	public FolderNode(@NotNull NameData name) {
		super(false);
		setNameWithoutFiring(name);
	}

	/** createHandler: as in TaskableNode(boolean). */
	protected FolderNode(boolean createHandler) {
		super(createHandler);
	}

	public FolderNode(@NotNull LNElement element) {
		super(element, false);
	}

	protected FolderNode(@NotNull LNElement element, boolean createHandler) {
		super(element, createHandler);
	}

	public FolderNode(LogConstructorElement element) {
		super(element);
	}

	public FolderNode(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.FOLDER;
	}

	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.FOLDER_16;
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(NodeIDs.FOLDER, NodeIDs.TEXT_DOCUMENT, NodeIDs.FILE);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		return new FolderNode();
	}
}
