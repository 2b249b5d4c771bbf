/*
 * Works out how editing a node affects visibility. The old visibility comes from the index under
 * the given parent, and the new one from the visibility function. The applier then only sets the
 * stored flag.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.util.function.Function;

/**
 * Represents the visibility update of an edited node in the tree.
 */
class UpdateNodeOperation implements HideNodeCalculation {

	private final TreeDataNode node;
	private final Function<TreeDataNode, Boolean> visibilityF;
	private final Long parentOid;

	UpdateNodeOperation(Function<TreeDataNode, Boolean> visibilityF, TreeDataNode node, Long parentOid) {
		this.node = node;
		this.visibilityF = visibilityF;
		this.parentOid = parentOid;
	}

	@Override
	public boolean isUpdateOperation() {
		return true;
	}

	@Override
	public HideNodeResult calculateHideNodeResult(VisibilityIndex visibilityIndex) {
		final boolean wasVisible = visibilityIndex.isVisible(parentOid, node.getObjectID());
		Boolean visible = visibilityF.apply(node);
		// This is one past the node's own slot, so shifting starts at the next sibling; a node at
		// position 2 shifts the entries from 3 onward.
		final int position = visibilityIndex.getPosition(node.getObjectID()) + 1;
		return new HideNodeResult(wasVisible, visible, position, t ->
				t.setVisible(parentOid, node.getObjectID(), visible));
	}
}
