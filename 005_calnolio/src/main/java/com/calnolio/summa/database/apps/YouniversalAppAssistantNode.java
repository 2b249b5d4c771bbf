package com.calnolio.summa.database.apps;

import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.SummaKeys;

import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * An assistant whose program is an app of the platform: it runs like any assistant and has its own detail section.
 */
public class YouniversalAppAssistantNode extends ScriptProgramNode {

	public YouniversalAppAssistantNode(@NotNull LNElement xml) {
		super(xml);
	}

	/** An empty node below the parent, to be filled with the values of the node it copies. */
	protected YouniversalAppAssistantNode(@NotNull Node parent) {
		super(parent);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE;
	}

	@Override
	public HierarchyElement newInstance(@NotNull CopyContext copyContext) {
		return new YouniversalAppAssistantNode((Node) copyContext.getNewParent());
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(SummaKeys.DPSections.YOUNIVERSAL_APP_ASSISTANT_NODE_DPSECTION);
	}
}
