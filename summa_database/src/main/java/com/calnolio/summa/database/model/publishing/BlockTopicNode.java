/*
 * A publishing-tree node of the block kind. It has no stored fields of its own. Its symbol, type
 * name and node ID all come from the BLOCK node meta info. The children it accepts depend on
 * whether it lies inside a book.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.shared.NodeIDs;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class BlockTopicNode extends TopicNode implements DefaultObjectGraphMember {
	/**
	 * Zero, because this class adds no tracked fields to those of TopicNode.
	 */
	private static int ownFieldCount = 0;

	public BlockTopicNode() {
		super();
	}

	public BlockTopicNode(LNElement node) {
		super(node);
	}

	@Override
	@NotNull
	public Symbol getOriginSymbol() {
		return NodeMetaInfo.getNodeMetaInfo(NodeIDs.BLOCK).getSymbol();
	}

	@Override
	@NotNull
	public NameData getType() {
		return (NameData) NodeMetaInfo.getNodeMetaInfo(NodeIDs.BLOCK).getTypeName();
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.BLOCK;
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		// The nearest publishing ancestor picks the folder kind. Under a BookNode, a BOOK_FOLDER
		// may be added. Under anything else, a LIBRARY_FOLDER may be added, including when
		// instanceof sees null.
		NodeID folderID = PublishingNode.getParentPublishingNode(getParent()) instanceof BookNode
				? NodeIDs.BOOK_FOLDER : NodeIDs.LIBRARY_FOLDER;
		return AddableChildrenConfig.of(NodeIDs.BLOCK, com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
				com.calnolio.sarah.shared.workspace.NodeIDs.FILE, folderID);
	}

	@Override
	protected HierarchyElement newInstance(CopyContext context) {
		// Returns a bare node, so any state copying has to happen outside this method.
		return new BlockTopicNode();
	}

	public BlockTopicNode(LogConstructorElement element) {
		super(element);
	}

	public BlockTopicNode(InstanceConstructorElement element) {
		super(element);
	}
}
