/*
 * Works out how inserting a node under the last oid on the path affects visibility. The node
 * counts as hidden beforehand, and the visibility function decides whether it shows now. The
 * change to the index itself waits in the returned applier.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import java.util.List;
import java.util.function.Function;

/**
 * Represents the operation of inserting an audit trail or folder into the tree.
 */
class InsertNodeOperation implements HideNodeCalculation {

	private final List<Long> path;
	private final int index;
	private final TreeDataNode delegateNode;
	private final Function<TreeDataNode, Boolean> visibilityF;

	InsertNodeOperation(Function<TreeDataNode, Boolean> visibilityF, List<Long> path, int index, TreeDataNode delegateNode) {
		this.path = path;
		this.index = index;
		this.delegateNode = delegateNode;
		this.visibilityF = visibilityF;
	}

	@Override
	public HideNodeResult calculateHideNodeResult(VisibilityIndex visibilityIndex) {
		Long parent = path.get(path.size() - 1);
		Boolean visible = visibilityF.apply(delegateNode);
		// The applier runs at most once, through HideNodeResult.apply. When the node appears,
		// buildOperations starts shifting sibling visible indices at index + 1.
		return new HideNodeResult(false, visible, index + 1,	t ->
				t.insertNode(parent, delegateNode, visibilityF, index));
	}
}
