/*
 * Holds the client-side state of an account consolidation section, whose container lives in the
 * section model under "container". It keeps snapshots of the container's default and diff entry
 * lists, decimal digits and default limit. needsRefresh compares model and container against those
 * snapshots, syncFromModel pushes the named model property into the container and retakes the
 * snapshots, and refreshFromModel re-fires the container property. It also stores tree selections
 * as path caches and reports whether unit and diff values for given periods are already fetched.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_util.Util;

final class AccountConsolidationContext
		extends LegalConsolidationBEContext<AccountConsolidationBEDataContainer> {

	/**
	 * Copies of the container's entry lists, assigned only in syncFromModel; needsRefresh compares
	 * the live lists against them, and the fetched-checks below iterate them, so syncFromModel
	 * must have run before those checks.
	 */
	private List<ProfitCenterHolderEntryContainer> defaultEntries;
	private List<ExtendedConsolidationValueEntryContainer> diffEntries;
	private boolean updating = false;
	private long defaultLimit;
	/**
	 * True only during the container change fired by refreshFromModel; read through isNotifying.
	 */
	private boolean notifying;

	/**
	 * Selections are kept as TreePathCache objects, not TreePath, so they can be looked up again
	 * in whatever tree model is passed to the getters.
	 */
	private final List<TreePathCache> selectedPathCaches = new ArrayList<>();
	private TreePathCache selectedPathCache;

	AccountConsolidationContext(DPSectionModel model) {
		super(model);
	}

	@Override
	public Period[] getPeriods() {
		return getContainer().getPeriods();
	}

	@Override
	public AccountConsolidationBEDataContainer getContainer() {
		return (AccountConsolidationBEDataContainer) getModel().get("container");
	}

	@Override
	public IdentifiableView getBaseValuationLevel() {
		return getContainer().getBaseValuationLevel();
	}

	@Override
	protected ConsolidationMainType getConsolidationMainType() {
		return getContainer().getConsolidationMainType();
	}

	void fireContainerChanged() {
		getModel().firePropertyChange("container");
	}

	/**
	 * Each property clause counts only when property names it, because && binds tighter than ||;
	 * the list, decimal-digit and limit checks count for any property. Example: with property
	 * "timeLevel" and matching snapshots, only a differing time level between model and container
	 * yields true.
	 */
	boolean needsRefresh(String property) {
		AccountConsolidationBEDataContainer beDataContainer = getContainer();
		return !Util.equals(beDataContainer.getDefaultEntryContainerList(), defaultEntries)
				|| !Util.equals(beDataContainer.getDiffEntryContainerList(), diffEntries)
				|| getDecimalDigits() != ((TransactionCurrencyTreeDataNode) getModel()
						.get("transactionCurrency")).getDecimalDigits()
				|| defaultLimit != getContainer().getDefaultLimitValue()
				|| "baseValuationLevel".equals(property)
						&& !Util
								.equals(getModel().get("baseValuationLevel"),
										getContainer().getBaseValuationLevel())
				|| "financialArea".equals(property)
						&& !Util.equals(getModel().get("financialArea"),
								getContainer().getFinancialAreaIdentifiable())
				|| "timeLevel".equals(property) && !Util
						.equals(getModel().get("timeLevel"), getContainer().getTimeLevel())
				|| "periods".equals(property) && !Util
						.equals(getModel().get("periods"), beDataContainer.getPeriods())
				|| "consolidateEveryMonth".equals(property) && !Util.equals(
						getModel().get("consolidateEveryMonth"),
						beDataContainer.isConsolidateEveryMonth());
	}

	void syncFromModel(String property) {
		AccountConsolidationBEDataContainer beDataContainer = getContainer();

		// A periods mismatch clears the period cache for any property, but the container takes the
		// model's periods only when property is "periods".
		if (!Util.equals(getModel().get("periods"), beDataContainer.getPeriods())) {
			clearPeriodCache();
			if ("periods".equals(property)) {
				beDataContainer.setPeriods((Period[]) getModel().get("periods"));
			}
		}
		// consolidateEveryMonth is only compared here; the container's flag is not written.
		if (!Util.equals(getModel().get("consolidateEveryMonth"),
				beDataContainer.isConsolidateEveryMonth())) {
			clearPeriodCache();
		}
		// Switching the financial area clears all values first, then resets the basic data while
		// keeping the container's time level and name.
		if ("financialArea".equals(property)
				&& !Util.equals(getModel().get("financialArea"),
						beDataContainer.getFinancialAreaIdentifiable())) {
			beDataContainer.clearValues();
			beDataContainer.setBasicData(beDataContainer.getTimeLevel(),
					(FinancialAreaTreeDataNode) getModel().get("financialArea"), beDataContainer.getName());
		}
		if ("timeLevel".equals(property)
				&& !Util.equals(getModel().get("timeLevel"), beDataContainer.getTimeLevel())) {
			beDataContainer.clearValues();
			beDataContainer.setTimeLevel((IdentifiableView) getModel().get("timeLevel"));
		}
		if ("baseValuationLevel".equals(property) && !Util.equals(
				beDataContainer.getBaseValuationLevel(), getModel().get("baseValuationLevel"))) {
			beDataContainer.clearValues();
			beDataContainer.setBaseValuationLevel((IdentifiableView) getModel().get("baseValuationLevel"));
		}
		// New ArrayLists are made so later comparisons see changes to the container's lists
		// instead of the same list objects.
		if (!Util.equals(beDataContainer.getDefaultEntryContainerList(), defaultEntries)
				|| !Util.equals(beDataContainer.getDiffEntryContainerList(), diffEntries)) {
			defaultEntries = new ArrayList<>(beDataContainer.getDefaultEntryContainerList());
			diffEntries = new ArrayList<>(beDataContainer.getDiffEntryContainerList());
		}
		// Digits and limit are retaken on every call, so needsRefresh reports no change for them
		// right afterwards.
		setDecimalDigits(((TransactionCurrencyTreeDataNode) getModel().get("transactionCurrency"))
				.getDecimalDigits());
		defaultLimit = getContainer().getDefaultLimitValue();
	}

	void refreshFromModel() {
		// notifying is set before the fire so listeners reached by it see isNotifying true, and
		// reset only after the changed flag is restored.
		notifying = true;
		boolean hasChanged = getModel().propHasChanged().isTrue();
		fireContainerChanged();

		// firing the container change may set propHasChanged;
		// restore the previous state
		if (!hasChanged) {
			getModel().propHasChanged().set(false);
		}

		notifying = false;
	}

	boolean isNotifying() {
		return notifying;
	}

	void setSelectedPath(TreePath path) {
		this.selectedPathCache = TreePathCache.fromPath(path);
	}

	TreePath getSelectedPath(AbstractLNTreeTableViewModel model) {
		return selectedPathCache == null ? null : selectedPathCache.findPath(model);
	}

	/**
	 * The old selection is dropped first; paths for which fromPath returns null are left out.
	 */
	void setSelectedPaths(TreePath[] paths) {
		this.selectedPathCaches.clear();
		for (TreePath pt : paths) {
			TreePathCache cache = TreePathCache.fromPath(pt);
			if (cache != null) {
				selectedPathCaches.add(cache);
			}
		}
	}

	/**
	 * Paths not found in the given model are skipped, so the array can be shorter than the stored
	 * selection, or empty.
	 */
	TreePath[] getSelectedPaths(AbstractLNTreeTableViewModel model) {
		List<TreePath> paths = new ArrayList<>();
		for (TreePathCache cache : selectedPathCaches) {
			TreePath path = cache.findPath(model);
			if (path != null) {
				paths.add(path);
			}
		}
		return paths.toArray(new TreePath[paths.size()]);
	}

	List<ProfitCenterHolderEntryContainer> getDefaultEntries() {
		return defaultEntries;
	}

	List<ExtendedConsolidationValueEntryContainer> getDiffEntries() {
		return diffEntries;
	}

	long getDefaultLimit() {
		return defaultLimit;
	}

	boolean isUpdating() {
		return updating;
	}

	void setUpdating(boolean updating) {
		this.updating = updating;
	}

	TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return (TransactionCurrencyTreeDataNode) getModel().get("transactionCurrency");
	}

	/**
	 * Uses all container periods; the two methods below use the periods the aggregation helper
	 * derives from one period.
	 */
	boolean areAllValuesFetched() {
		return areDiffValuesFetched(getPeriods());
	}

	boolean areValuesFetched(Period period) {
		return areDiffValuesFetched(LegalConsolidationValueAggregationHelper.getPeriods(period));
	}

	boolean areDefaultValuesFetched(Period period) {
		return areDefaultEntriesFetched(LegalConsolidationValueAggregationHelper.getPeriods(period));
	}

	private boolean areDiffValuesFetched(Period[] periods) {
		// Math.min(1, size) limits the loop to the first diff entry: with three diff entries only
		// index 0 is checked, with none only the default entries decide.
		for (int i = 0; i < Math.min(1, diffEntries.size()); ++i) {
			if (!diffEntries.get(i).allValuesFetchedFor(periods)) {
				return false;
			}
		}
		return areDefaultEntriesFetched(periods);
	}

	private boolean areDefaultEntriesFetched(Period[] periods) {
		// An empty default list counts as fetched.
		for (ProfitCenterHolderEntryContainer defaultEntry : defaultEntries) {
			if (!defaultEntry.areAllValuesFetched(periods)) {
				return false;
			}
		}
		return true;
	}
}
