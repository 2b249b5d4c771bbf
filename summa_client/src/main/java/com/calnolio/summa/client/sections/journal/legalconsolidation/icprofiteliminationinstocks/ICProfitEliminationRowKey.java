/*
 * Builds a key for a row of the stock profit-elimination tree table that identifies the row by
 * content, not by position, so the same row can be found again in a rebuilt tree model.
 * fromTreePath reads the last node of a path and turns it into an account view, a kind and, for
 * entry rows, the key of the owning header. Header keys use fixed dummy views in place of an
 * account. findPath goes the other way: it first finds the header among the root's children, then
 * scans that header's children for a node of the expected type with an equal account. equals and
 * hashCode compare all three fields, comparing parents recursively, so keys made at different
 * times can be compared or used in hash collections.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.BookingDataDetailNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationHeaderDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedBookingDataDetailNode;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;

import javax.swing.tree.TreePath;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Simple equality object, which uses the account dataitem to identify part of a treepath (a kind of unique value)
 *
 */
final class ICProfitEliminationRowKey {

	/**
	 * For entry rows this is the account taken from the node's container; for header rows it is
	 * one of the static dummy views below.
	 */
	private final IdentifiableView account;
	/**
	 * Null for header keys; for entry keys, the header key of the section that owns the row, which
	 * findPath resolves first.
	 */
	private final ICProfitEliminationRowKey parent;
	private final EntryKind kind;
	
	/**
	 * Each header kind has one shared dummy instance, used both when a key is built and when a
	 * header is matched in findPath, so a header key always meets the same view it was made with.
	 */
	private static final IdentifiableView profitAdditionsDummyView = new IdentifiableView((NameData) Name.valueOf("ProfitAdditionsDummy"), null);
	private static final IdentifiableView deferredTaxesDummyView = new IdentifiableView((NameData) Name.valueOf("DeferredTaxDummy"), null);
	private static final IdentifiableView regroupGuVDummyView = new IdentifiableView((NameData) Name.valueOf("RegroupGuVDummy"), null);
	private static final IdentifiableView regroupBalanceDummyView = new IdentifiableView((NameData) Name.valueOf("RegroupBalanceDummy"), null);

	/**
	 * The kind tells which header owns the row and which node class it is, so the same account
	 * under two sections, or as two row types, gives different keys.
	 */
	enum EntryKind {
		PROFIT_ADDITIONS_HEADER,
		PROFIT_ADDITIONS_DEFAULT,
		PROFIT_ADDITIONS_BOOKING_DETAIL,
		DEFERRED_TAXES_HEADER,
		DEFERRED_TAXES_DEFAULT,
		REGROUP_GUV_HEADER,
		REGROUP_GUV_DEFAULT,
		REGROUP_BALANCE_HEADER,
		REGROUP_BALANCE_DEFAULT,
		REGROUP_BALANCE_EXTENDED_BOOKING_DETAIL
	}
	
	/**
	 * Returns null for a null path, for a row without an account and for node types not listed
	 * here. It throws IllegalStateException when a detail node sits under a parent it does not
	 * expect.
	 */
	static ICProfitEliminationRowKey fromTreePath(TreePath path) {
		if (path == null) {
			return null;
		}

		Object lastPathComp = path.getLastPathComponent();
		if (lastPathComp instanceof BookingDataDetailNode) {
			BookingDataDetailNode node = (BookingDataDetailNode) path.getLastPathComponent();
			// For booking detail rows, the parent node decides the section:
			// IncludedProfitShareNode gives PROFIT_ADDITIONS_BOOKING_DETAIL, and
			// ProfitLossReclassificationNode gives REGROUP_GUV_DEFAULT, which is the kind findPath
			// scans for among BookingDataDetailNode children.
			FormatableNode parent = node.getParent();

			BookingDataDetailContainer container = node.getContainer();

			if (container.getAccount() == null) // no account dataitem -> nullkey
				return null;

			// the key consists of the header key of the owning node and the account of this node
			if (parent instanceof IncludedProfitShareNode) {
				ICProfitEliminationRowKey parentKey = new ICProfitEliminationRowKey(profitAdditionsDummyView, null, EntryKind.PROFIT_ADDITIONS_HEADER);
				return new ICProfitEliminationRowKey(container.getAccount(),
						parentKey, EntryKind.PROFIT_ADDITIONS_BOOKING_DETAIL);
			}
			else if (parent instanceof ProfitLossReclassificationNode) {
				ICProfitEliminationRowKey parentKey = new ICProfitEliminationRowKey(regroupGuVDummyView, null, EntryKind.REGROUP_GUV_HEADER);
				return new ICProfitEliminationRowKey(container.getAccount(),
						parentKey, EntryKind.REGROUP_GUV_DEFAULT);
			}
			else {
				throw new IllegalStateException("snh");
			}
		} else if (lastPathComp instanceof ExtendedBookingDataDetailNode) {

			ExtendedBookingDataDetailNode node = (ExtendedBookingDataDetailNode) lastPathComp;
			ExtendedBookingDataDetailContainer container = node.getContainer();

			if (container.getAccount() == null) // no account dataitem -> nullkey
				return null;

			// Extended booking detail rows are always keyed under the regroup balance header; the
			// parent node is not inspected.
			ICProfitEliminationRowKey parentKey = new ICProfitEliminationRowKey(regroupBalanceDummyView, null, EntryKind.REGROUP_BALANCE_HEADER);
			return new ICProfitEliminationRowKey(container.getAccount(), parentKey, EntryKind.REGROUP_BALANCE_EXTENDED_BOOKING_DETAIL);
		} else if (lastPathComp instanceof ConsolidationDeferredTaxesNode) {
			ConsolidationDeferredTaxesNode node = (ConsolidationDeferredTaxesNode) path.getLastPathComponent();

			if (node.getAccount() == null) // no account dataitem->nullkey
				return null;

			ICProfitEliminationRowKey parentKey = new ICProfitEliminationRowKey(deferredTaxesDummyView, null, EntryKind.DEFERRED_TAXES_HEADER);
			return new ICProfitEliminationRowKey(node.getAccount(),
					parentKey, EntryKind.DEFERRED_TAXES_DEFAULT);
		} else if (lastPathComp instanceof ConsolidationDefaultEntryNode) {
			ConsolidationDefaultEntryNode node = (ConsolidationDefaultEntryNode) path.getLastPathComponent();

			DefaultConsolidationValueEntryContainer container = node.getContainer();
			// The account is checked before the parent, so a default entry without an account
			// yields null even under an unexpected parent.
			if (container.getAccount() == null) // no account dataitem -> nullkey
				return null;

			FormatableNode parent = node.getParent();

			// Default entries under IncludedProfitShareNode become PROFIT_ADDITIONS_DEFAULT; under
			// BalanceReclassificationNode they become REGROUP_BALANCE_DEFAULT.
			if (parent instanceof IncludedProfitShareNode) {
				ICProfitEliminationRowKey parentKey = new ICProfitEliminationRowKey(profitAdditionsDummyView, null, EntryKind.PROFIT_ADDITIONS_HEADER);
				return new ICProfitEliminationRowKey(container.getAccount(), parentKey, EntryKind.PROFIT_ADDITIONS_DEFAULT);
			}
			else if (parent instanceof BalanceReclassificationNode) {
				ICProfitEliminationRowKey parentKey = new ICProfitEliminationRowKey(regroupBalanceDummyView, null, EntryKind.REGROUP_BALANCE_HEADER);
				return new ICProfitEliminationRowKey(container.getAccount(), parentKey, EntryKind.REGROUP_BALANCE_DEFAULT);
			}
			else {
				throw new IllegalStateException("snh");
			}
		}
		// header nodes are identified by their dummy views
		else if (lastPathComp instanceof IncludedProfitShareNode) {
			return new ICProfitEliminationRowKey(profitAdditionsDummyView, null, EntryKind.PROFIT_ADDITIONS_HEADER);
		} else if (lastPathComp instanceof ConsolidationHeaderDeferredTaxesNode) {
			return new ICProfitEliminationRowKey(deferredTaxesDummyView, null, EntryKind.DEFERRED_TAXES_HEADER);
		} else if (lastPathComp instanceof ProfitLossReclassificationNode) {
			return new ICProfitEliminationRowKey(regroupGuVDummyView, null, EntryKind.REGROUP_GUV_HEADER);
		} else if (lastPathComp instanceof BalanceReclassificationNode) {
			return new ICProfitEliminationRowKey(regroupBalanceDummyView, null, EntryKind.REGROUP_BALANCE_HEADER);
		}

		// Any other last component, such as the root, yields no key.
		return null;
	}

	ICProfitEliminationRowKey(IdentifiableView account,
			ICProfitEliminationRowKey parent, EntryKind kind) {
		this.account = account;
		this.parent = parent;
		this.kind = kind;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ICProfitEliminationRowKey that = (ICProfitEliminationRowKey) o;

		// The parents are compared recursively. Header keys have a null parent and so equal only
		// other parentless keys.
		if (parent != null ? (!parent.equals(that.parent))
				: (that.parent != null))
			return false;
		if (account != null ? (!account.equals(that.account))
				: (that.account != null))
			return false;
		if (kind != that.kind)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The same three fields as equals, combined with the usual factor of 31, keep hashCode
		// consistent with equals.
		int result = (account != null ? account.hashCode() : 0);
		result = 31 * result + (parent != null ? parent.hashCode() : 0);
		result = 31 * result + (kind != null ? kind.hashCode() : 0);
		return result;
	}

	/**
	 * find a treepath based on a given model and this key.
	 * 
	 * @param model
	 * @return first entry which matches this key, or null if nothing can be
	 *         found
	 */
	TreePath findPath(AbstractLNTreeTableViewModel model) {
		// Every entry kind relies on a non-null parent and account, as fromTreePath builds them.
		// The parent key has a header kind, so its findPath call takes the final root-scanning
		// branch.
		if (kind == EntryKind.PROFIT_ADDITIONS_DEFAULT) {
			// first, get owning node path
			TreePath parentPath = parent.findPath(model);
			if (parentPath == null)
				return null;

			Object parentNode = parentPath.getLastPathComponent();

			// If the resolved header is not of the expected class, this branch returns nothing and
			// execution falls through to the final null.
			if (parentNode instanceof IncludedProfitShareNode) {
				IncludedProfitShareNode castParent = (IncludedProfitShareNode) parentNode;

				for (FormatableNode child : castParent.getChildNodes()) {
					if (child instanceof ConsolidationDefaultEntryNode) {
						ConsolidationDefaultEntryNode castChild = (ConsolidationDefaultEntryNode) child;

						IdentifiableView account = castChild.getContainer().getAccount();

						if (this.account.equals(account)) {
							return model.getPath(child);
						}
					}
				}
			}
		}
		else if (kind == EntryKind.PROFIT_ADDITIONS_BOOKING_DETAIL) {
			TreePath parentPath = parent.findPath(model);
			if (parentPath == null)
				return null;

			Object parentNode = parentPath.getLastPathComponent();

			if (parentNode instanceof IncludedProfitShareNode) {
				IncludedProfitShareNode castParent = (IncludedProfitShareNode) parentNode;

				for (FormatableNode child : castParent.getChildNodes()) {
					if (child instanceof BookingDataDetailNode) {
						BookingDataDetailNode castChild = (BookingDataDetailNode) child;
	
						IdentifiableView account = castChild.getContainer().getAccount();
	
						if (this.account.equals(account)) {
							return model.getPath(child);
						}
					}
				}
			}
		} else if (kind == EntryKind.DEFERRED_TAXES_DEFAULT) {
			// first, get owning node path
			TreePath parentPath = parent.findPath(model);
			if (parentPath == null)
				return null;
			
			Object parentNode = parentPath.getLastPathComponent();
			
			if(parentNode instanceof ConsolidationHeaderDeferredTaxesNode) {
				ConsolidationHeaderDeferredTaxesNode castParent = (ConsolidationHeaderDeferredTaxesNode) parentNode;
				
				for(ConsolidationDeferredTaxesNode child : castParent.getChildNodes()) {
					// Children without an account are skipped, because account.equals would be
					// called on them.
					if (child.getAccount() == null)
						continue;
					
					IdentifiableView account = child.getAccount();
                    // if fit, we found our childpath!
					if (account.equals(this.account)) {
						return model.getPath(child);
					}
				}
			}
		}
		else if (kind == EntryKind.REGROUP_GUV_DEFAULT) {
			TreePath parentPath = parent.findPath(model);
			if (parentPath == null)
				return null;
			
			Object parentNode = parentPath.getLastPathComponent();
			
			if (parentNode instanceof ProfitLossReclassificationNode) {
				ProfitLossReclassificationNode castParent = (ProfitLossReclassificationNode) parentNode;
				// Here the children are typed BookingDataDetailNode directly, so no instanceof
				// filter is needed.
				for (BookingDataDetailNode child : castParent.getChildNodes()) {
					if (this.account.equals(child.getContainer().getAccount())) {
						return model.getPath(child);
					}
				}
			}
		}
		else if (kind == EntryKind.REGROUP_BALANCE_DEFAULT) {
			TreePath parentPath = parent.findPath(model);
			if (parentPath == null)
				return null;
			
			Object parentNode = parentPath.getLastPathComponent();
			
			if (parentNode instanceof BalanceReclassificationNode) {
				BalanceReclassificationNode castParent = (BalanceReclassificationNode) parentNode;
				for (FormatableNode child : castParent.getChildNodes()) {
					if (child instanceof ConsolidationDefaultEntryNode) {
						ConsolidationDefaultEntryNode castChild = (ConsolidationDefaultEntryNode) child;
						
						IdentifiableView account = castChild.getContainer().getAccount();

						if (this.account.equals(account)) {
							return model.getPath(child);
						}
					}
				}
			}
		}
		else if (kind == EntryKind.REGROUP_BALANCE_EXTENDED_BOOKING_DETAIL) {
			TreePath parentPath = parent.findPath(model);
			if (parentPath == null)
				return null;
			
			Object parentNode = parentPath.getLastPathComponent();
			
			if (parentNode instanceof BalanceReclassificationNode) {
				BalanceReclassificationNode castParent = (BalanceReclassificationNode) parentNode;
				for (FormatableNode child : castParent.getChildNodes()) {
					if (child instanceof ExtendedBookingDataDetailNode) {
						ExtendedBookingDataDetailNode castChild = (ExtendedBookingDataDetailNode) child;
						
						IdentifiableView account = castChild.getContainer().getAccount();

						if (this.account.equals(account)) {
							return model.getPath(child);
						}
					}
				}
			}
		}
		else {
			// Header kinds look only at the direct children of the root. A child gets a dummy view
			// only when its class fits this key's kind. For example, with kind
			// PROFIT_ADDITIONS_HEADER and root children [ConsolidationHeaderDeferredTaxesNode,
			// IncludedProfitShareNode], index 0 gets no view, and index 1 gets
			// profitAdditionsDummyView, which equals this.account, so its path is returned.
			int childCount = model.getChildCount(model.getRoot());
			for (int i = 0; i < childCount; i++) {
				Object child = model.getChild(model.getRoot(), i);
				
				IdentifiableView account = null;
				
				if (child instanceof IncludedProfitShareNode && kind == EntryKind.PROFIT_ADDITIONS_HEADER) {
					account = profitAdditionsDummyView; 
				}
				else if (child instanceof ConsolidationHeaderDeferredTaxesNode && kind == EntryKind.DEFERRED_TAXES_HEADER) {
					account = deferredTaxesDummyView; 
				}
				else if (child instanceof ProfitLossReclassificationNode && kind == EntryKind.REGROUP_GUV_HEADER) {
					account = regroupGuVDummyView;
				}
				else if (child instanceof BalanceReclassificationNode && kind == EntryKind.REGROUP_BALANCE_HEADER) {
					account = regroupBalanceDummyView;
				}
				
				// if fit, we found our childpath!
				if (account != null && account.equals(this.account)) {
					return model.getPath(child);
				}
			}
		}

		// Reached when no child matches, and also when the resolved parent node is not of the
		// expected class.
		return null;
	}
}
