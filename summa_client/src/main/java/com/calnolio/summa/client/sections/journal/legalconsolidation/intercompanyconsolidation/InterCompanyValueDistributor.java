/*
 * Works out inter-company target values from the base entries. Each base entry holds
 * consolidation-unit entries whose per-period values are read on demand from the ValueManager, or
 * set to zero when the unit is not booked under the account. Each target entry gets the base sum
 * times its quote, and any rounding remainder goes to the first target when the quotes add up to
 * 1. Fetching needs unitsByAccount, which reloadAccountUnits fills through AccountUnitMapLoader on
 * the Swing event thread; until then units report no data. The loader and the ValueManager
 * listener both clear the pending set and call context.refreshFromModel so that units fetch again.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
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
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialConsolidation_1_0_UnitElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Business logic for inter-company consolidation value distribution.
 */
class InterCompanyValueDistributor {

    private final InterCompanyConsolidationContext context;

    /**
     * Unit entries whose fetch has started and not finished; obtainValues returns NO_DATA for
     * these, so repeated lookups during one refresh do not request the same unit again.
     */
    private final Set<ConsolidationUnitValueEntryContainer> pendingContainers = new HashSet<>();
    /**
     * Account OID to the financial-area OIDs in which units are booked; an absent key means the
     * map has not been loaded for that account yet.
     */
    private final Map<Long, Set<Long>> unitsByAccount = new HashMap<>();

    private final AccountUnitMapLoader accountUnitLoader = new AccountUnitMapLoader();
    /** Unit entries filled from the ValueManager, whose cached arrays may have expired: read again on a change. */
    private final Set<ConsolidationUnitValueEntryContainer> filledContainers = new HashSet<>();

    /**
     * Keeps startListening and stopListening from registering or removing the listener twice.
     */
    private boolean listening;
    /**
     * Dropping the pending set and the values read from the ValueManager lets every unit fetch
     * again during the refresh that follows.
     */
    private ValueManager.Listener valueListener = new ValueManager.Listener() {
        @Override
        public void valuesChanged(int firstYear, int lastYear) {
            pendingContainers.clear();
            filledContainers.forEach(ConsolidationUnitValueEntryContainer::clearValues);
            filledContainers.clear();
            context.refreshFromModel();
        }
    };

    InterCompanyValueDistributor(InterCompanyConsolidationContext context) {
        this.context = context;
    }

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
     * Any unit with no value makes the whole result null, so a partial sum is never returned.
     * Example: units 100 and -40 give 60, or -60 with invert.
     */
    Long getProfitCenterValue(ProfitCenterHolderEntryContainer entryContainer, Period period, boolean invert, boolean fetch) {
        Long value = 0L;
        for (ConsolidationUnitValueEntryContainer unitContainer : entryContainer.getConsolidationUnitEntries()) {
            Long unitValue = getUnitValue(unitContainer, period, fetch);
            if (unitValue == null) {
                return null;
            } else {
                value += unitValue;
            }
        }
        if (invert) {
            value *= -1;
        }
        return value;
    }

    /**
     * Gets the sum of all profit center entries' single account values for a given period, or null if any value is missing
     */
    Long getProfitCenterListValue(List<ProfitCenterHolderEntryContainer> profitCenterEntries, Period period, boolean fetch) {
        Long length = 0L;
        for (ProfitCenterHolderEntryContainer entryContainer : profitCenterEntries) {
            // invert is false here, so the entries' sums keep their own signs.
            Long stringId = getProfitCenterValue(entryContainer, period, false, fetch);
            if (stringId == null) {
                return null;
            } else {
                length += stringId;
            }
        }
        return length;
    }

    Long getQuoteEntryValue(QuoteConsolidationValueEntryContainer quoteEntry, Period period) {
        final Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(quoteEntry, period);
        // A missing value counts as 0, unlike getUnitValue which keeps null.
        return value == null ? 0L : value;
    }

    /**
     * Entries without a value for the period are skipped, and an empty list gives 0, so this never
     * returns null.
     */
    private Long sumQuoteValues(List<QuoteConsolidationValueEntryContainer> quoteEntries, Period period) {
        long value = 0;
        for (QuoteConsolidationValueEntryContainer entryContainer : quoteEntries) {
            final Long entryValue = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(entryContainer, period);
            if (entryValue != null) {
                value += entryValue;
            }
        }

        return value;
    }

    /**
     * @return the difference between the sum of quote entry values and the sum of single account values of the profit center entries (given period)
     */
    Long getUnallocatedDifference(List<ProfitCenterHolderEntryContainer> profitCenterEntries, List<QuoteConsolidationValueEntryContainer> quoteEntries, Period period) {
        // fetch is true, so asking for the difference may start loading unit values. The sign is
        // targets minus base: targets 900 against base 1000 give -100.
        final Long balanceSingleValue = getProfitCenterListValue(profitCenterEntries, period, true);
        if (balanceSingleValue == null) {
            return null;
        }
        final long mainDirectionValue = sumQuoteValues(quoteEntries, period);
        return mainDirectionValue - balanceSingleValue;
    }

    /**
     * A value already stored is returned as is. Otherwise, with fetch, a value is read again only
     * when obtainValues reports ALL_DATA; SOME_DATA and NO_DATA give null. Without fetch, a
     * missing value stays null.
     */
    Long getUnitValue(ConsolidationUnitValueEntryContainer unitEntry, Period period, boolean fetch) {
        Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(unitEntry, period);
        if (value == null && fetch) {
            // check if values are being fetched now or if the unit has to fetch its values or to fill them in with 0
            boolean fetching = (obtainValues(unitEntry) == ValueManagerDataObtainState.ALL_DATA);
            if (fetching) {
                value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(unitEntry, period);
            } else {
                // values are not available yet
                return null;
            }
        }
        return value;
    }

    double getTotalQuote(List<QuoteConsolidationValueEntryContainer> quoteEntries) {
        // An empty list gives 0.0.
        double quote = 0.0d;
        for (QuoteConsolidationValueEntryContainer entry : quoteEntries) {
            quote += entry.getQuote();
        }
        return quote;
    }

    private void redistributeAllPeriods() {
        for (Period period : context.getPeriods()) {
            balancePeriod(period);
        }
    }

    /**
     * Puts the whole difference between the base sum and the target sum on the first target entry,
     * only when the quotes add up to 1.0 within floating-point rounding. Example: base 1000 and three targets of 333 give
     * a difference of 1, so the first entry becomes 334.
     */
    private void balancePeriod(Period period) {
        // fetch is false, so balancing never starts a load; a period whose base sum is incomplete
        // is left untouched.
        final Long balanceSingleValue = getProfitCenterListValue(context.getBaseEntries(), period, false);
        if (balanceSingleValue == null) {
            return;
        }
        final long mainDirectionValue = sumQuoteValues(context.getTargetEntries(), period);
        long unallocatedDifference = balanceSingleValue - mainDirectionValue;

        final double totalQuote = getTotalQuote(context.getTargetEntries());
        // The tolerance grows with the number of targets: three targets allow 3 × Math.ulp(1.0),
        // about 6.7e-16. An empty list totals 0.0 and fails this test, so get(0) is never reached
        // with no targets.
        if (unallocatedDifference != 0
                && Math.abs(totalQuote - 1.0) <= context.getTargetEntries().size() * Math.ulp(1.0)) {
            final QuoteConsolidationValueEntryContainer firstEntry = context.getTargetEntries().get(0);
            final long firstEntryOldValue = getQuoteEntryValue(firstEntry, period);
            final long firstEntrySingleValue = firstEntryOldValue + unallocatedDifference;
            LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(firstEntry, period, firstEntrySingleValue);
        }
    }

    /**
     * A missing base sum is treated as 0 here, so the entry always receives a value. Rebalancing
     * afterwards moves any remainder to the first target.
     */
    void setQuoteAndDistribute(QuoteConsolidationValueEntryContainer entry, double quote) {
        entry.setQuote(quote);
        if (context.isConsolidationEveryMonth()) {
            final Period[] periods = context.getPeriods();
            for (Period period : periods) {
                Long valueSingle = getProfitCenterListValue(context.getBaseEntries(), period, false);
                if (valueSingle == null) {
                    valueSingle = 0L;
                }
                LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, period, applyQuote(valueSingle, quote));
            }
        } else { // Aggregated
            // One month range spanning all periods stands for the aggregate, and the entry's value
            // is stored on that range.
            final MonthRange monthRange = LegalConsolidationValueAggregationHelper.createAggregatedMonthRange(context.getPeriods());
            Long value = getProfitCenterListValue(context.getBaseEntries(), monthRange, false);
            if (value == null) {
                value = 0L;
            }
            LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entry, monthRange, applyQuote(value, quote));
        }
        redistributeAllPeriods();
    }

    void clearTooltipsOutside(InterCompanyConsolidationBEDataContainer container, Period[] periods) {
        for (QuoteConsolidationValueEntryContainer entryContainer : container.getTargetEntryContainerList()) {
            // A null period array clears every target's tooltip; otherwise only tooltips outside
            // the given periods go.
            if (periods == null) {
                entryContainer.setTooltipData(null);
            } else {
                entryContainer.clearTooltipsNotInPeriods(periods);
            }
        }
    }

    void moveTooltips(InterCompanyConsolidationBEDataContainer container, Period oldPeriod, Period newPeriod) {
        for (QuoteConsolidationValueEntryContainer entryContainer : container.getTargetEntryContainerList()) {
            entryContainer.moveTooltip(oldPeriod, newPeriod);
        }
    }

    /**
     * Needs unitsByAccount to hold accountOID, which obtainValues checks first. Returns true when
     * any of the unit's booked financial areas appears in the account's set.
     */
    private boolean isUnitBookedIn(long accountOID, FinancialConsolidation_1_0_UnitElementTreeDataNode unit) {
        Set<Long> idSet = unit.getBookedFinancialAreaOIDs();
        for (long objectID : idSet) {
            if (unitsByAccount.get(accountOID).contains(objectID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unit is marked pending before any work, so a lookup made while this call is running gets
     * NO_DATA instead of fetching again.
     */
    private ValueManagerDataObtainState obtainValues(ConsolidationUnitValueEntryContainer unitEntry) {
        if (pendingContainers.contains(unitEntry)) {
            return ValueManagerDataObtainState.NO_DATA;
        }
        pendingContainers.add(unitEntry);

        final Period[] periods = context.getPeriods();
        final long accountOID = unitEntry.getParent().getAccount().getObjectID();
        final FinancialConsolidation_1_0_UnitElementTreeDataNode treeDataNode = unitEntry.getConsolidationUnit();
        boolean success;
        if (!unitsByAccount.containsKey(accountOID)) {
            // Without the account map nothing can be decided; the pending mark is removed so that
            // a lookup after the map has loaded tries again.
            pendingContainers.remove(unitEntry);
            success = false;
        } else if (!isUnitBookedIn(accountOID, treeDataNode)) {
            // A unit with no booking under this account gets zeros for every period without a
            // ValueManager read.
            unitEntry.fillWithZeros(periods);
            success = true;
        } else {
            IdentifiableView timeLevel = context.getTimeLevel();
            IdentifiableView baseValuationLevelOID = context.getBaseValuationLevel();

            ValueManager valueManager = ValueManager.getInstance();

            // find the displayCurrency oid, which we need for obtaining the values from the ValueManager
            TransactionCurrencyTreeDataNode transactionCurrency = CurrencyClientUtil.findAllTransactionCurrenciesPlaceholder();
            final DisplayCurrencyTreeDataNode displayCurrency =
                    CurrencyClientUtil.findDisplayCurrency(context.getTransactionCurrency().getDisplayCurrencyOID());
            success = fillFromValueManager(unitEntry, timeLevel.getObjectID(), baseValuationLevelOID.getObjectID(), periods, displayCurrency, valueManager, transactionCurrency);
        }
        if (success) {
            // Targets are recalculated once the unit has values. A unit still in the ON_REFRESH
            // state stays pending and gives SOME_DATA until the listener or the loader clears the
            // set.
            recalculateAll();
            if (unitEntry.getValueState(periods) != ConsolidationUnitValueEntryContainer.ValueState.ON_REFRESH) {
                pendingContainers.remove(unitEntry);
                context.refreshFromModel();
                return ValueManagerDataObtainState.ALL_DATA;
            }
            return ValueManagerDataObtainState.SOME_DATA;
        }
        return ValueManagerDataObtainState.NO_DATA;
    }

    void recalculateAll() {
        // fetch is false, so only periods whose base sum is already complete are rewritten; each
        // target gets that sum times its own quote.
        for (Period period : context.getPeriods()) {
            Long profitCenterValue = getProfitCenterListValue(context.getBaseEntries(), period, false);
            if (profitCenterValue != null) {
                for (QuoteConsolidationValueEntryContainer entryContainer : context.getTargetEntries()) {
                    LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(entryContainer, period,
                            applyQuote(profitCenterValue, entryContainer.getQuote()));
                }
            }
        }
        redistributeAllPeriods();
    }

    private long applyQuote(Long value, double quote)  {
        // The cast truncates toward zero (666.7 becomes 666), while the other branch passes the
        // product to MathUtil.round.
        if (context.getContainer().useBookingLogicUntil80()) {
            return (long) (value * quote);
        } else {
            return MathUtil.round((double) value * quote);
        }
    }

    /**
     * Retrieves the consolidation unit's current balance and sets it as value for {@code selectedEntryContainer}
     */
    private boolean fillFromValueManager(final ConsolidationUnitValueEntryContainer selectedEntryContainer,
                                         long timelevelOID, long baseValuationLevelOID, Period[] periods,
                                         @NotNull DisplayCurrencyTreeDataNode displayCurrency, final ValueManager valueManager,
                                         TransactionCurrencyTreeDataNode transactionCurrency) {
        // The ValueManager is asked for one value array keyed by the account, the unit's
        // consolidatable, the time and valuation levels and both currencies. A null array means no
        // values yet, and the call returns false.
        IdentifiableView account = selectedEntryContainer.getParent().getAccount();
        AccountValueKey.ParameterHolder holder = new AccountValueKey.ParameterHolder();
        holder.setValueHolderOID(account.getObjectID());
        holder.setConsolidatableOID(selectedEntryContainer.getConsolidationUnit().getConsolidatable());
        holder.setTimeLevelOID(timelevelOID);
        holder.setValuationLevelOID(baseValuationLevelOID);
        holder.setTransactionCurrencyOID(transactionCurrency.getObjectID());
        holder.setDisplayCurrencyOID(displayCurrency.getObjectID());
        holder.setLegalEntityPartnerValueProviderOID(4203L);
        holder.setTransactionTypeOIDs(new long[]{-9999L});
        ValueArray v = valueManager.getValue(AccountValueKey.create(holder));
        boolean success = false;
        if (v != null) {
            success = true;
            // Recorded so that valuesChanged can clear this entry when the cached arrays change.
            filledContainers.add(selectedEntryContainer);

            // copy the relevant month values from the cache
            int arrayLength = 23;
            for (Period period : periods) {
                // Each period's value is scaled by the unit's quote, and the cast truncates the
                // product toward zero.
                final long valueObtained = (long) (v.getValue(period, (byte) arrayLength) * selectedEntryContainer.getQuote());
                LegalConsolidationValueAggregationHelper.clearValuesAndSetValueToLastPeriodForPeriodValueOwner(selectedEntryContainer, period,
                        valueObtained);
            }
        }
        return success;
    }

    /**
     * Requests the map of accounts to their booked consolidation units for the given entries.
     */
    void reloadAccountUnits(List<ProfitCenterHolderEntryContainer> entries) {
        // Has no effect while an earlier request is still waiting to run.
        accountUnitLoader.requestUnitsMap(entries);
    }

    /**
     * Loads the map of accounts to their booked consolidation units from the server.
     */
    private class AccountUnitMapLoader implements Runnable {

        /**
         * Non-null from requestUnitsMap until run has finished, which blocks overlapping requests.
         */
        private ServerAccessCall<Map<Long, Set<Long>>> pendingCall = null;

        /**
         * Runs on the Swing event thread through invokeLater. Results are merged into the map, and
         * a server error is shown to the user. In both cases the pending units are released and
         * the panel refreshed so that units fetch again, and only then can a new request start.
         */
        @Override
        public synchronized void run() {
            try {
                if (pendingCall == null) {
                    return;
                }

                try {
                    // merge into the existing map
                    unitsByAccount.putAll(pendingCall.call());
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(context.getDetailPanelContext(), e);
                }
                // clear pending containers
                pendingContainers.clear();
                context.refreshFromModel();
                pendingCall = null;
            } catch (ServerAccessException e) {
                throw unwrapAccessException(e);
            }
        }

        private static ServerAccessException unwrapAccessException(ServerAccessException e) {
            return e;
        }

        /**
         * The map is emptied at once, so units report NO_DATA until the result arrives. The
         * distinct account OIDs are gathered now, but the server call runs only later inside run.
         */
        private void requestUnitsMap(List<ProfitCenterHolderEntryContainer> entries) {
            if (pendingCall != null) {
                return;
            }
            synchronized (this) {
                // reset accounts map
                unitsByAccount.clear();
            }
            final Set<Long> involvedAccounts = new HashSet<>();
            for (ProfitCenterHolderEntryContainer entryContainer : entries) {
                involvedAccounts.add(entryContainer.getAccount().getObjectID());
            }
            pendingCall = () -> {
                ValuesServlet valuesServlet = ServletAccess.get(ValuesServlet.class);
                return valuesServlet.readAccountToBookedConsolidationUnitsMap(involvedAccounts, context.getTimeLevel().getObjectID());
            };

            SwingUtilities.invokeLater(this);
        }
    }
}
