/*
 * Records a tree table row by value, as an account or consolidation unit plus a row kind, instead
 * of by node identity, so that the row can be found again in any tree model passed to findPath.
 * fromPath builds such a record from the last component of a TreePath. findPath searches the
 * root's children, or for a unit the children of its parent account row, for a node whose account
 * and class match. equals and hashCode compare account, parent and type, so equal records work as
 * map or set keys.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationBookingProfitCenterHolderEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedConsolidationEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationBaseProfitCenterHolderEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationProfitCenterEntryNode;

import java.util.List;

import javax.swing.tree.TreePath;

class TreePathCache {

	/**
	 * Holds the account for the account kinds, and the consolidation unit for UNIT.
	 */
	private final Object account;
	private final TreePathCache parent;
	private final Type type;

	/**
	 * ACCOUNT_BASE, ACCOUNT_BOOKING and ACCOUNT_DIFF stand for the base holder, booking holder and
	 * extended entry node classes; UNIT stands for a profit center entry under a base holder.
	 */
	public static enum Type {
		ACCOUNT_BASE, ACCOUNT_BOOKING, ACCOUNT_DIFF, UNIT;
	}

	/**
	 * The checks run in order and the first matching node class wins; a null path, or a last
	 * component of any other class, yields null.
	 */
	static TreePathCache fromPath(TreePath path) {
		if (path == null) return null;
		Object last = path.getLastPathComponent();
		if (last instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
			Object acc = ((ConsolidationBaseProfitCenterHolderEntryNode) last).getContainer().getAccount();
			return new TreePathCache(acc, null, Type.ACCOUNT_BASE);
		} else if (last instanceof ConsolidationBookingProfitCenterHolderEntryNode) {
			Object acc = ((ConsolidationBookingProfitCenterHolderEntryNode) last).getContainer().getAccount();
			return new TreePathCache(acc, null, Type.ACCOUNT_BOOKING);
		} else if (last instanceof ExtendedConsolidationEntryNode) {
			Object acc = ((ExtendedConsolidationEntryNode) last).getContainer().getAccount();
			return new TreePathCache(acc, null, Type.ACCOUNT_DIFF);
		} else if (last instanceof ConsolidationProfitCenterEntryNode) {
			ConsolidationProfitCenterEntryNode node = (ConsolidationProfitCenterEntryNode) last;
			Object acc = node.getParent().getContainer().getAccount();
			// A unit entry's parent is always recorded as the ACCOUNT_BASE entry of its holder's
			// account.
			TreePathCache accCache = new TreePathCache(acc, null, Type.ACCOUNT_BASE);
			Object unit = node.getContainer().getConsolidationUnit();
			return new TreePathCache(unit, accCache, Type.UNIT);
		} else {
			return null;
		}
	}


	TreePathCache(Object account, TreePathCache parent, Type type) {
		this.account = account;
		this.parent = parent;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TreePathCache that = (TreePathCache) o;

		// The parent chain is compared recursively, so two units are equal only when they sit
		// under the same account.
		if (parent != null ? !parent.equals(that.parent) : that.parent != null) {
			return false;
		}
		if (account != null ? !account.equals(that.account) : that.account != null) {
			return false;
		}
		if (type != that.type) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = account != null ? account.hashCode() : 0;
		result = 31 * result + (parent != null ? parent.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	TreePath findPath(AbstractLNTreeTableViewModel treeModel) {
		// For a unit, the parent account row is resolved first, then its children are searched for
		// the same consolidation unit; if either step finds nothing, the result is null.
		if (type == Type.UNIT) {
			TreePath parentPath = parent.findPath(treeModel);
			if (parentPath == null) return null;
			Object last = parentPath.getLastPathComponent();
			if (last instanceof ConsolidationBaseProfitCenterHolderEntryNode) {
				ConsolidationBaseProfitCenterHolderEntryNode node =
					(ConsolidationBaseProfitCenterHolderEntryNode) last;
				// The raw cast assumes that every child of a base holder is a profit center entry.
				for (ConsolidationProfitCenterEntryNode ptNode : (List<ConsolidationProfitCenterEntryNode>) (List) node
						.getChildNodes()) {
					Object unit = ptNode.getContainer().getConsolidationUnit();
					if (unit.equals(account))
						return treeModel.getPath(ptNode);
				}
			}
		} else {
			// Only the root's direct children are searched. For example, an ACCOUNT_DIFF entry
			// matches only an extended entry node with an equal account, even when a base holder
			// with that account comes earlier.
			int c = treeModel.getChildCount(treeModel.getRoot());
			for (int i = 0; i < c; i++) {
				Object child = treeModel.getChild(treeModel.getRoot(), i);
				IdentifiableView acc = null;
				if (child instanceof ConsolidationBaseProfitCenterHolderEntryNode && type == Type.ACCOUNT_BASE)
					acc = ((ConsolidationBaseProfitCenterHolderEntryNode) child).getContainer().getAccount();
				else if (child instanceof ConsolidationBookingProfitCenterHolderEntryNode && type == Type.ACCOUNT_BOOKING)
					acc = ((ConsolidationBookingProfitCenterHolderEntryNode) child).getContainer().getAccount();
				else if (child instanceof ExtendedConsolidationEntryNode && type == Type.ACCOUNT_DIFF)
					acc = ((ExtendedConsolidationEntryNode) child).getContainer().getAccount();
				// A null account never matches, because acc stays null when the node class does
				// not fit the type.
				if (acc != null && acc.equals(account))
					return treeModel.getPath(child);
			}
		}
		return null;
	}

}
