/*
 * Folder node for RFC material that can hold further RFC folders, text documents and files, so
 * folders can nest. The no-argument and LNElement constructors call handleDomainID after the
 * superclass constructor. The LogConstructorElement and InstanceConstructorElement constructors
 * only delegate to the superclass.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

public class RFCTaskableFolderNode extends TaskableFolderNode implements DefaultObjectGraphMember {
	private static int marker = 0;

	public RFCTaskableFolderNode() {
		handleDomainID();
	}

	public RFCTaskableFolderNode(LNElement element) {
		super(element);
		handleDomainID();
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.RFC_NODE_FOLDER;
	}

	@Override
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(NodeIDs.RFC_NODE_FOLDER,
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	/**
	 * The copy is a new folder built through the no-argument constructor, so handleDomainID runs
	 * for it and nothing from this folder is passed in here.
	 */
	protected HierarchyElement newInstance(CopyContext copyContext) {
		return new RFCTaskableFolderNode();
	}

	/**
	 * Unlike the LNElement constructor, this one and the InstanceConstructorElement one do not
	 * call handleDomainID.
	 */
	public RFCTaskableFolderNode(LogConstructorElement element) {
		super(element);
	}

	public RFCTaskableFolderNode(InstanceConstructorElement element) {
		super(element);
	}
}
