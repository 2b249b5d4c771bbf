package com.calnolio.sarah.database.model.tree;

import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.workspace.NodeIDs;

import java.util.Map;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A folder of a tree that tasks can be attached to. It may hold further taskable folders, text
 * documents and files; subclasses widen that. It adds no persistent fields.
 */
public class TaskableFolderNode extends FolderNode {

	public TaskableFolderNode() {
		super(true);
	}

	public TaskableFolderNode(@NotNull NameData name) {
		super(true);
		setNameWithoutFiring(name);
	}

	/** createHandler: as in TaskableNode(boolean). */
	public TaskableFolderNode(@NotNull NameData name, boolean createHandler) {
		super(createHandler);
		setNameWithoutFiring(name);
	}

	public TaskableFolderNode(@NotNull LNElement element) {
		super(element, true);
	}

	public TaskableFolderNode(LogConstructorElement element) {
		super(element);
	}

	public TaskableFolderNode(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.TASKABLE_FOLDER;
	}

	@Override
	protected Symbol getDefaultSymbol() {
		return Symbol.TASKABLE_FOLDER_16;
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(NodeIDs.TASKABLE_FOLDER, NodeIDs.TEXT_DOCUMENT, NodeIDs.FILE);
	}

	/** Besides the values of every node, "elementTable": a report of the children (name and symbol). */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("elementTable", AbstractFolder.createFolderElementsReport(getChildren().iterator()));
		return data;
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		return new TaskableFolderNode();
	}
}
