/*
 * Computes account consolidation values: unit values are summed per profit center and negated,
 * diff entries are added, and the first diff entry is recalculated per period so it balances the
 * profit-center sum against the other diff entries. Missing unit values are fetched through
 * ValueManager, guided by an account map that UnitMapLoader reads from the values servlet, while
 * pendingUnits stops a unit from being requested again before its fetch completes. Successful
 * fetches schedule one diff recalculation and refresh on the Swing event thread. A ValueManager
 * listener, registered between startListening and stopListening, clears pendingUnits and refreshes
 * the context whenever values change.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.journal.legalconsolidation.ValueManagerDataObtainState;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialConsolidation_1_0_UnitElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

class ConsolidationValueCalculator {

	private final AccountConsolidationContext context;

	/**
	 * Units whose fetch started without finishing with all data; fetchUnitValue returns NO_DATA
	 * for them. Emptied by the value listener and after each unit-map load.
	 */
	private final Set<ConsolidationUnitValueEntryContainer> pendingUnits = new HashSet<>();
	/**
	 * Filled only by UnitMapLoader; fetchUnitValue treats an absent account key as not yet loaded.
	 */
	private final Map<Long, Set<Long>> unitsByAccount = new HashMap<>();
	private final UnitMapLoader unitMapLoader = new UnitMapLoader();

	private boolean listening;
	private boolean refreshScheduled = false;

	/**
	 * Any value change lets every unit be fetched again, then refreshes the context.
	 */
	private ValueManager.Listener valueListener = new ValueManager.Listener() {
		@Override
		public void valuesChanged(int timeLevelOID, int valuationLevelOID) {
			pendingUnits.clear();
			context.refreshFromModel();
		}
	};

	ConsolidationValueCalculator(AccountConsolidationContext context) {
		this.context = context;
	}

	/**
	 * The listening flag makes start and stop idempotent, so the listener is registered at most
	 * once.
	 */
	void startListening() {
		if (!listening) {
			ValueManager.getInstance().addValueListener(valueListener);
			listening = true;
		}
	}

	void stopListening() {
		if (listening) {
			ValueManager.getInstance().removeValueListener(valueListener);
			listening = false;
		}
	}

	/**
	 * Returns null as soon as one unit value is unavailable, so no partial sum is returned.
	 * Example: units 40 and 60 give 100, or -100 with signChangeRule.
	 */
	Long sumProfitCenterValue(ProfitCenterHolderEntryContainer profitCenterEntry, Period period,
			boolean signChangeRule, boolean fetch) {
		Long sum = 0l;
		for (ConsolidationUnitValueEntryContainer unitEntry : profitCenterEntry.getConsolidationUnitEntries()) {
			Long value = getUnitValue(unitEntry, period, fetch);
			if (value == null) {
				return null;
			}
			sum += value;

		}
		if (signChangeRule) {
			sum *= -1;
		}

		return sum;
	}

	/**
	 * Each profit center is summed without the sign rule and the total negated once: centers of
	 * 100 and -20 give -80. One unavailable center makes the result null.
	 */
	Long sumProfitCenterValues(List<ProfitCenterHolderEntryContainer> profitCenterEntries, Period period,
			boolean fetch) {
		Long sum = 0l;
		for (ProfitCenterHolderEntryContainer entry : profitCenterEntries) {
			Long value = sumProfitCenterValue(entry, period, false, fetch);
			if (value == null) {
				return null;
			}
			sum += value;
		}

		// The values from profit centers are negated
		return sum * -1;
	}

	/**
	 * A missing diff value counts as 0 here and in sumExtendedValues, unlike unit values, which
	 * make the profit-center sums null.
	 */
	Long getExtendedValue(ExtendedConsolidationValueEntryContainer diffEntry, Period period) {
		Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(diffEntry, period);
		return value == null ? 0 : value;
	}

	private Long sumExtendedValues(List<ExtendedConsolidationValueEntryContainer> diffEntries, Period period) {
		long sum = 0;
		for (ExtendedConsolidationValueEntryContainer diffEntry : diffEntries) {
			Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(diffEntry, period);
			if (value != null) {
				sum += value;
			}
		}
		return sum;
	}

	/**
	 * Null when any unit value is still unavailable after fetching; otherwise the negated
	 * profit-center sum plus all diff values of the month.
	 */
	Long sumConsolidatedValue(List<ProfitCenterHolderEntryContainer> profitCenterEntries,
			List<ExtendedConsolidationValueEntryContainer> diffEntries, Period month) {
		Long profitValue = sumProfitCenterValues(profitCenterEntries, month, true);
		if (profitValue == null) {
			return null;
		}
		Long diffValue = sumExtendedValues(diffEntries, month);
		return profitValue + diffValue;
	}

	/**
	 * With fetch false the stored value, possibly null, is returned; with fetch true the value is
	 * reread only after ALL_DATA, and any other fetch result yields null.
	 */
	Long getUnitValue(ConsolidationUnitValueEntryContainer unitEntry, Period period, boolean fetch) {
		Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(unitEntry, period);
		if (value == null && fetch) {
			ValueManagerDataObtainState result = fetchUnitValue(unitEntry);
			if (result == ValueManagerDataObtainState.ALL_DATA) {
				value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(unitEntry, period);
			} else {
				return null;
			}
		}
		return value;
	}

	/**
	 * newPeriods must be non-empty, since its last element is read.
	 */
	void redistributeDiffValues(AccountConsolidationBEDataContainer beDataContainer, Period[] oldPeriods,
			Period[] newPeriods) {
		// Carry each diff value of the new last period over to the last period
		// of the aggregated range
		Period newLastPeriod = newPeriods[newPeriods.length - 1];

		// A missing value is carried as 0, and the entry's other values are cleared before it is
		// written.
		for (ExtendedConsolidationValueEntryContainer extendedEntry : beDataContainer.getDiffEntryContainerList()) {

			Long valueToRedistribute = LegalConsolidationValueAggregationHelper
					.getValueFromPeriodValueOwner(extendedEntry, newLastPeriod);
			long actualValue = valueToRedistribute == null ? 0 : valueToRedistribute;
			extendedEntry.clearValues();
			LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(
					extendedEntry, LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(oldPeriods),
					actualValue);
		}

		// Update the diff value in each period. Since we pay attention to the "last
		// period" rule, the value added
		// to the sum will be distributed only to the last, hidden, period.
		for (Period m : oldPeriods) {
			// Only the first diff entry is recomputed, with the lists reread from the container
			// for each old period.
			updateDiffValue(beDataContainer.getDiffEntryContainerList().get(0),
					beDataContainer.getDefaultEntryContainerList(), beDataContainer.getDiffEntryContainerList(), m);
		}

	}

	/**
	 * Example: units summing 100 give profitSum -100; with 10 in this entry and 30 in the others,
	 * diffSum is 40, reduced to 30, and the new value is 100 - 30 = 70, so profitSum plus all diff
	 * values becomes 0. Profit sums are read without fetching.
	 */
	void updateDiffValue(ExtendedConsolidationValueEntryContainer diffEntry,
			List<ProfitCenterHolderEntryContainer> profitCenterEntries,
			List<ExtendedConsolidationValueEntryContainer> diffEntries, Period month) {

		Long profitSum = sumProfitCenterValues(profitCenterEntries, month, false);
		Long diffSum = sumExtendedValues(diffEntries, month);

		// When a unit value is missing, the entry keeps its current value for the month.
		if (profitSum != null) {

			// The diff value sum is affected by the diff value in the current month,
			// but this should not be considered when calculating the new diff value.
			// Therefore, this value is deducted from the diff sum.
			Long decreaseValue = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(diffEntry,
					month);
			if (decreaseValue == null) {
				decreaseValue = 0L;
			}
			diffSum = diffSum - decreaseValue;

			LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(diffEntry,
					month, -profitSum - diffSum);
		}
	}

	/**
	 * A null periods array removes all tooltip data; otherwise only tooltips outside the given
	 * periods go.
	 */
	void clearTooltips(AccountConsolidationBEDataContainer beDataContainer, Period[] periods) {
		for (ExtendedConsolidationValueEntryContainer diffEntry : beDataContainer.getDiffEntryContainerList()) {
			if (periods == null) {
				diffEntry.setTooltipData(null);
			} else {
				diffEntry.clearTooltipsNotInPeriods(periods);
			}
		}
	}

	void moveTooltips(AccountConsolidationBEDataContainer beDataContainer, Period oldPeriod, Period newPeriod) {
		for (ExtendedConsolidationValueEntryContainer diffEntry : beDataContainer.getDiffEntryContainerList()) {
			diffEntry.moveTooltip(oldPeriod, newPeriod);
		}
	}

	/**
	 * Each run of the callback fetches missing values for the context's periods and stores in the
	 * flag whether all are fetched; timeout and flag are handed to
	 * LNSwingUtilities.ensureAllValuesFetched.
	 */
	void ensureValuesFetched(long timeOut) {
		final AtomicBoolean pendingValueFetch = new AtomicBoolean(false);

		LNSwingUtilities.ensureAllValuesFetched(timeOut, pendingValueFetch, () -> {
			fetchCurrentPeriods();
			pendingValueFetch.set(context.areAllValuesFetched());
		});
	}

	private void fetchCurrentPeriods() {
		fetchMissingValues(context.getPeriods());
	}

	/**
	 * Fetching covers only the periods derived from the given period, but the diff recalculation
	 * runs over all periods of the context.
	 */
	void refreshPeriod(Period period) {
		fetchMissingValues(LegalConsolidationValueAggregationHelper.getPeriods(period));
		recalculateDiffValues();
	}

	/**
	 * The caller must have checked that unitsByAccount holds accountID; the unit counts as booked
	 * when any of its booked financial-area IDs is in the account's set.
	 */
	private boolean isUnitBookedInAccount(long accountID, FinancialConsolidation_1_0_UnitElementTreeDataNode node) {
		for (long areaID : node.getBookedFinancialAreaOIDs()) {
			if (unitsByAccount.get(accountID).contains(areaID)) {
				return true;
			}
		}
		return false;
	}

	private ValueManagerDataObtainState fetchUnitValue(ConsolidationUnitValueEntryContainer unitEntry) {
		// Callers treat NO_DATA as unavailable, so a pending unit stays without value until
		// pendingUnits is cleared.
		if (pendingUnits.contains(unitEntry)) {
			return ValueManagerDataObtainState.NO_DATA;
		}

		pendingUnits.add(unitEntry);

		Period[] periods = context.getPeriods();

		// Determine the account of the entry
		long accountOID = unitEntry.getParent().getAccount().getObjectID();
		FinancialConsolidation_1_0_UnitElementTreeDataNode consolidationUnit = unitEntry.getConsolidationUnit();

		boolean success;

		// Without the account in the map the unit leaves pendingUnits, so a later call retries
		// once the map is loaded.
		if (!unitsByAccount.containsKey(accountOID)) {
			pendingUnits.remove(unitEntry);
			success = false;
		} else if (!isUnitBookedInAccount(accountOID, consolidationUnit)) {
			// The current unit is not booked in the account of the current entry,
			// so we can set zero values for the entry
			unitEntry.fillWithZeros(periods);
			success = true;
		} else {
			IdentifiableView timeLevel = context.getTimeLevel();
			IdentifiableView valuationLevel = context.getBaseValuationLevel();
			ValueManager valueManager = ValueManager.getInstance();
			TransactionCurrencyTreeDataNode allValueCurrency = CurrencyClientUtil
					.findAllTransactionCurrenciesPlaceholder();
			// The display currency comes from the context's transaction currency, while values are
			// requested for the all-transaction-currencies placeholder.
			@NotNull
			DisplayCurrencyTreeDataNode displayCurrency = CurrencyClientUtil
					.findDisplayCurrency(context.getTransactionCurrency().getDisplayCurrencyOID());

			success = fetchAccountValues(unitEntry, timeLevel.getObjectID(), valuationLevel.getObjectID(), periods,
					displayCurrency, valueManager, allValueCurrency);
		}

		// A failed ValueManager fetch leaves the unit in pendingUnits, so it is not retried until
		// the listener or a unit-map load clears the set.
		if (success) {
			scheduleRefresh();

			// A unit still in state ON_REFRESH stays pending and reports SOME_DATA.
			if (unitEntry.getValueState(periods) != ConsolidationUnitValueEntryContainer.ValueState.ON_REFRESH) {
				pendingUnits.remove(unitEntry);
				return ValueManagerDataObtainState.ALL_DATA;
			} else {
				return ValueManagerDataObtainState.SOME_DATA;
			}
		}

		return ValueManagerDataObtainState.NO_DATA;
	}

	/**
	 * Coalesces several successful fetches into one diff recalculation on the event thread, and
	 * the refresh that follows, so the redraw shows the diff values.
	 */
	private void scheduleRefresh() {
		// Any number of fetches before the queued task runs share one pass; the flag is reset
		// before refreshFromModel so fetches started by that refresh can schedule another pass.
		if (!refreshScheduled) {
			refreshScheduled = true;
			SwingUtilities.invokeLater(() -> {
				recalculateDiffValues();
				refreshScheduled = false;
				context.refreshFromModel();
			});
		}
	}

	private void recalculateDiffValues() {
		List<ExtendedConsolidationValueEntryContainer> extendedEntries = context.getDiffEntries();
		// The first diff entry is the one recalculated.
		ExtendedConsolidationValueEntryContainer latestExtendedEntry = extendedEntries.get(0);
		Period[] periods = context.getPeriods();

		// Clearing first means periods whose profit sum is unavailable end up with no value in
		// this entry.
		latestExtendedEntry.clearValues(periods);

		for (Period period : periods) {
			updateDiffValue(latestExtendedEntry, context.getDefaultEntries(), extendedEntries, period);
		}
	}

	/**
	 * Fetch and save the data of a specific account.
	 *
	 * @return true, if successful
	 */
	private boolean fetchAccountValues(ConsolidationUnitValueEntryContainer unitEntry, long timeLevelOID,
			long valuationLevelOID, Period[] periods, @NotNull DisplayCurrencyTreeDataNode displayCurrency,
			ValueManager valueManager, TransactionCurrencyTreeDataNode allValueCurrency) {
		IdentifiableView account = unitEntry.getParent().getAccount();

		// Get the values from the value manager
		AccountValueKey.ParameterHolder valueContainer = new AccountValueKey.ParameterHolder();
		valueContainer.setValueHolderOID(account.getObjectID());
		valueContainer.setConsolidatableOID(unitEntry.getConsolidationUnit().getConsolidatable());
		valueContainer.setTimeLevelOID(timeLevelOID);
		valueContainer.setValuationLevelOID(valuationLevelOID);
		valueContainer.setTransactionCurrencyOID(allValueCurrency.getObjectID());
		valueContainer.setDisplayCurrencyOID(displayCurrency.getObjectID());

		valueContainer.setLegalEntityPartnerValueProviderOID(4203l);
		valueContainer.setTransactionTypeOIDs(new long[] { -9999L });

		// A null array means no values are available yet, and nothing is written.
		ValueArray valueArray = valueManager.getValue(AccountValueKey.create(valueContainer));
		if (valueArray != null) {
			int consolidationMonthlyFlowMeasure = context.isLiabilitiesConsolidation() ? 25 : 23;
			for (Period m : periods) {
				// The measure value is scaled by the unit's quote and cast to long, dropping any
				// fraction toward zero: 1001 with quote 0.5 gives 500.
				long value = (long) (valueArray.getValue(m, (byte) consolidationMonthlyFlowMeasure)
						* unitEntry.getQuote());
				LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(unitEntry,
						m, value);
			}

			return true;
		}

		return false;
	}

	private void fetchMissingValues(Period[] periods) {

		for (ProfitCenterHolderEntryContainer entry : context.getDefaultEntries()) {
			for (ConsolidationUnitValueEntryContainer unitEntry : entry.getConsolidationUnitEntries()) {
				// Units reporting all values fetched for these periods are skipped, and pending
				// units return at once inside fetchUnitValue.
				if (!unitEntry.allValuesFetchedFor(periods)) {
					fetchUnitValue(unitEntry);
				}
			}
		}
	}

	void loadUnitMap(List<ProfitCenterHolderEntryContainer> entries) {
		unitMapLoader.startLoad(entries);
	}

	private class UnitMapLoader implements Runnable {
		private ServerAccessCall<Map<Long, Set<Long>>> pendingCall = null;

		void startLoad(List<ProfitCenterHolderEntryContainer> entries) {
			// While a load is pending further requests are ignored, including their entries.
			if (pendingCall != null) {
				return;
			}

			// The map is rebuilt from scratch for the accounts of the given entries; duplicate
			// account IDs collapse in the set.
			unitsByAccount.clear();
			Set<Long> accountOIDs = entries.stream().map(entry -> entry.getAccount().getObjectID())
					.collect(Collectors.toSet());

			pendingCall = () -> ServletAccess.get(ValuesServlet.class)
					.readAccountToBookedConsolidationUnitsMap(accountOIDs, context.getTimeLevel().getObjectID());

			// The call runs at once on the caller's thread.
			run();
		}

		@Override
		public void run() {
			try {
				if (pendingCall == null) {
					return;
				}
			} catch (ServerAccessException e) {
				throw wrapException(e);
			}

			try {
				// On a server error the message is shown and the cleared map stays without those
				// accounts, yet pendingUnits is still cleared and a refresh queued.
				unitsByAccount.putAll(pendingCall.call());
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(context.getDetailPanelContext(), e);
			}

			pendingUnits.clear();
			SwingUtilities.invokeLater(context::refreshFromModel);
			// Cleared last, so startLoad accepts a new load only after the results are stored.
			pendingCall = null;
		}

		private ServerAccessException wrapException(ServerAccessException e) {
			return e;
		}
	}
}
