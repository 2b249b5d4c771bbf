/*
 * Holds the state of the partner account consolidation panel. It reads periods, the data
 * container, the name, the combination list and an update flag from the section model by string
 * keys. The tree selection and expanded rows are stored as node keys rather than TreePaths. That
 * lets the tree table model capture them before it rebuilds its nodes and resolve them against the
 * new nodes afterwards. It also turns summed long values into booking and debit/credit cell
 * values.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.text.Text;

class PartnerAccountConsolidationContext extends LegalConsolidationBEContext<PartnerAccountConsolidationBEDataContainer> {

	/**
	 * Keys of the expanded rows, replaced wholesale on each setSelectedPaths call; a path for
	 * which fromPath returns null is skipped.
	 */
	private final List<PartnerAccountConsolidationNodeKey> selectedPaths = new ArrayList<PartnerAccountConsolidationNodeKey>();
	/**
	 * Key of the single selected row; null when nothing is selected or the path gives no key, and
	 * then getSelectedTreePath returns null.
	 */
	private PartnerAccountConsolidationNodeKey selectedPath;

	public PartnerAccountConsolidationContext(DPSectionModel panelModel) {
		super(panelModel);
	}

	@Override
	public Period[] getPeriods() {
		return (Period[]) getModel().get("periods");
	}

	@Override
	public PartnerAccountConsolidationBEDataContainer getContainer() {
		return (PartnerAccountConsolidationBEDataContainer) getModel().get("container");
	}

	@Override
	public IdentifiableView getBaseValuationLevel() {
		return getContainer().getBaseValuationLevel();
	}

	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return getContainer().getTransactionCurrency();
	}

	public void setSelectedTreePath(TreePath treePath) {
		selectedPath = PartnerAccountConsolidationNodeKey.fromPath(treePath);
	}

	/**
	 * Depends only on the model state, not on which row is selected: true when combinations exist
	 * and the business event needs no update.
	 */
	@Override
	public boolean isValidNodeSelected() {
		if (isCombinationListEmpty()) {
			return false;
		}

		if (isUpdateRequired()) {
			return false;
		}

		return true;
	}

	void setSelectedPaths(TreePath[] treePaths) {
		selectedPaths.clear();
		for (TreePath treePath : treePaths) {
			PartnerAccountConsolidationNodeKey selectedPath = PartnerAccountConsolidationNodeKey.fromPath(treePath);
			if (selectedPath != null) {
				selectedPaths.add(selectedPath);
			}
		}
	}

	/**
	 * Keys with no matching node in the given model are dropped, so the result can be shorter than
	 * the stored list.
	 */
	TreePath[] getSelectedTreePaths(AbstractLNTreeTableViewModel model) {
		List<TreePath> treePaths = new ArrayList<TreePath>();
		for (PartnerAccountConsolidationNodeKey selectedPath : selectedPaths) {
			TreePath treePath = selectedPath.findPath(model);
			if (treePath != null) {
				treePaths.add(treePath);
			}
		}
		return treePaths.toArray(new TreePath[treePaths.size()]);
	}

	TreePath getSelectedTreePath(AbstractLNTreeTableViewModel model) {
		if (selectedPath == null) {
			return null;
		}
		return selectedPath.findPath(model);
	}

	@Override
	protected ConsolidationMainType getConsolidationMainType() {
		return getContainer().getConsolidationMainType();
	}

	/**
	 * A Data value is returned unchanged, a missing entry gives Text.NIL, and any other object is
	 * converted through its toString text.
	 */
	Data getName() {
		Object name = getModel().get("name");
		if (name instanceof Data) {
			return (Data) name;
		} else if (name == null) {
			return Text.NIL;
		} else {
			return Text.safeValueOf(name.toString());
		}
	}

	List<ConsolidationBECombinationContainer> getCombinationList() {
		return (List<ConsolidationBECombinationContainer>) getModel().get("combinationList");
	}

	/**
	 * Unboxes the stored Boolean, so the model must hold a value under this key.
	 */
	boolean isUpdateRequired() {
		return (Boolean) getModel().get("userMustUpdateBE");
	}

	boolean isCombinationListEmpty() {
		return ((List<ConsolidationBECombinationContainer>) getModel().get("combinationList")).isEmpty();
	}

	void fireCombinationListChanged() {
		getModel().firePropertyChange("combinationList");
	}

	boolean usesDeferredTaxes() {
		return getContainer().isUseDeferredTaxes();
	}

	/**
	 * Booking cells show the absolute amount and debit/credit cells carry the sign: -1500 gives
	 * 1500 with the credit code, and 1500 gives 1500 with the debit code. A zero counts as debit.
	 * With signFlipped set, a zero shows "ok" in the booking cell and an empty debit/credit cell.
	 * Other column types throw IllegalArgumentException.
	 */
	Object formatValue(Long value, ColumnType columnType, boolean signFlipped) {
		if (columnType == ColumnType.BOOKING) {
			if (value == 0 && signFlipped)
				return "ok";
			else
				return new FormattedNumber(Math.abs(value), getDecimalDigits(), true);
		} else if (columnType == ColumnType.DEBITCREDITKEY) {
			if (value == 0 && signFlipped) {
				return "";
			}
			if (value >= 0)
				return UILocaleManager.getUIDebitCreditCode().getDebitCode();
			else
				return UILocaleManager.getUIDebitCreditCode().getCreditCode();
		} else {
			throw new IllegalArgumentException("Unexpected columnType " + columnType);
		}
	}

}
