/*
 * Works out how removing a child affects visibility. Its previous visibility and position are read
 * from the index, and afterwards it is never visible.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import java.util.List;

/**
 * Represents the operation of removing an audit trail or folder from the tree.
 */
class RemoveNodeOperation implements HideNodeCalculation {

	private final Long parentOid;
	private final Long childOid;
	private final List<Long> path;

	RemoveNodeOperation(Long parentOid, Long childOid, List<Long> path) {
		this.parentOid = parentOid;
		this.childOid = childOid;
		this.path = path;
	}

	@Override
	public HideNodeResult calculateHideNodeResult(VisibilityIndex visibilityIndex) {
		// Both lookups need the child to still be in the index. The applier removes it, with its
		// descendants, only afterwards.
		return new HideNodeResult(visibilityIndex.isVisible(parentOid, childOid), false, visibilityIndex.getPosition(childOid),
				t -> t.removeNode(path.get(path.size() - 1), childOid));
	}
}
