/*
 * Combines the accounting and consolidation organizers into one tree with two roots: index 0 is
 * the accounting root and index 1 the consolidation root. Each navigation call asks the accounting
 * organizer first and the consolidation organizer second whether it owns the parent, forwards to
 * the first that does, and throws IllegalArgumentException when neither does. Both delegates read
 * the same panel model, so they see the same area lists and flag. Any IllegalArgumentException
 * from a delegate passes through unchanged.
 */
package com.calnolio.summa.client.sections.financialAreaTable;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.util.Set;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class FinancialAreaValueOrganizer extends AbstractFinancialAreaValueOrganizer {
	private final AccountingAreaValueOrganizer accountingOrganizer;
	private final ConsolidationAreaValueOrganizer consolidationOrganizer;

	public FinancialAreaValueOrganizer(PanelModel model) {
		super(model);
		// Both delegates are built from the same model and capture their roots here.
		accountingOrganizer = new AccountingAreaValueOrganizer(model);
		consolidationOrganizer = new ConsolidationAreaValueOrganizer(model);
	}

  @Override
  public Set<TreeDataNode> getAllAccountingAreas(){
    // Accounting areas come only from the accounting delegate, since the consolidation one answers
    // this with an empty set.
    return accountingOrganizer.getAllAccountingAreas();
  }

  @Override
  public Set<TreeDataNode> getAllConsolidationAreas(){
    return consolidationOrganizer.getAllConsolidationAreas();
  }

  @Override
	protected Object getChild(Object parent, int index) {
		try {
			// Only the two roots have children, so any other parent falls through to the exception
			// below.
			if (accountingOrganizer.isResponsibleFor(parent)) {
				return accountingOrganizer.getChild(parent, index);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		try {
			if (consolidationOrganizer.isResponsibleFor(parent)) {
				return consolidationOrganizer.getChild(parent, index);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		throw new IllegalArgumentException("snh: This ValueOrganizer is not responsible for: " + parent);
	}

	@Override
	protected int getChildCount(Object parent) {
		try {
			if (accountingOrganizer.isResponsibleFor(parent)) {
				return accountingOrganizer.getChildCount(parent);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		try {
			if (consolidationOrganizer.isResponsibleFor(parent)) {
				return consolidationOrganizer.getChildCount(parent);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		throw new IllegalArgumentException("snh: This ValueOrganizer is not responsible for: " + parent);
	}

	@Override
	protected int getIndexOf(Object parent, Object child) {
		try {
			// Roots are recognised before the parent is examined, giving 0 and 1 to match
			// getRoot's order whatever parent is passed.
			if (Util.equals(child, accountingOrganizer.getRoot(0))) {
				return 0;
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		try {
			if (Util.equals(child, consolidationOrganizer.getRoot(0))) {
				return 1;
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		try {
			// For a non-root child the parent picks the delegate; a child missing from that
			// delegate's list yields -1 rather than an exception.
			if (accountingOrganizer.isResponsibleFor(parent)) {
				return accountingOrganizer.getIndexOf(parent, child);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		try {
			if (consolidationOrganizer.isResponsibleFor(parent)) {
				return consolidationOrganizer.getIndexOf(parent, child);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		throw new IllegalArgumentException("snh: This ValueOrganizer can not resolve index for: " + parent + " and child: " + child);
	}

	@Override
	protected boolean hasChildren(Object parent) {
		try {
			if (accountingOrganizer.isResponsibleFor(parent)) {
				return accountingOrganizer.hasChildren(parent);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		try {
			if (consolidationOrganizer.isResponsibleFor(parent)) {
				return consolidationOrganizer.hasChildren(parent);
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		throw new IllegalArgumentException("snh: This ValueOrganizer is not responsible for: " + parent);
	}

  @Override
  protected TreeDataNode getSubRoot(Object node) {
  	// Here ownership is decided by whether the node is a child of a root rather than equal to it;
  	// a node that is not a TreeDataNode throws ClassCastException.
  	TreeDataNode accountingRoot = accountingOrganizer.getSubRoot(node);
		try {
			if (accountingRoot.containsChild((TreeDataNode) node)) {
				return accountingRoot;
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		TreeDataNode consolidationRoot = consolidationOrganizer.getSubRoot(node);
		try {
			if (consolidationRoot.containsChild((TreeDataNode) node)) {
				return consolidationRoot;
			}
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		throw new IllegalArgumentException("snh: This ValueOrganizer is not responsible for: " + node);
	}

	@Override
	protected int getRootCount() {
		// Two roots: accounting at 0, consolidation at 1.
		return 2;
	}

	@Override
	public Object getRoot(int i) {
		try {
			// Any index other than 0, including negative or larger ones, yields the consolidation
			// root.
			if (i == 0) {
				return accountingOrganizer.getRoot(0);
			}

		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}

		return consolidationOrganizer.getRoot(0);
	}

	@Override
	protected boolean isSubRoot(Object obj) {
		try {
			// The consolidation check runs only when the node is not the accounting root.
			return accountingOrganizer.isSubRoot(obj) || consolidationOrganizer.isSubRoot(obj);
		} catch(IllegalArgumentException e) {
			throw unwrap(e);
		}
	}

	@Override
	@NotNull
	public Set<TreeDataModel> getDataModels() {
		// Set.of rejects a null element with NullPointerException and two equal elements with
		// IllegalArgumentException.
		return Set.of(DimensionAccess.getInstance().getAccountingAreaDataModel(), DimensionAccess.getInstance().getConsolidationAreaDataModel());
	}

	@Override
	protected boolean isShowAllNodes() {
		// Reads the same flag as the single-kind organizers, so one model value switches all
		// three.
		return (Boolean) getModel().get("areAllFinancialAreas");
	}

	/**
	 * Returns the given exception unchanged so that it can be rethrown.
	 */
	private static IllegalArgumentException unwrap(IllegalArgumentException e) {
		return e;
	}
}
