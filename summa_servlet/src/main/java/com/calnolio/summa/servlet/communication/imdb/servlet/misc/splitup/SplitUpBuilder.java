package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.container.splitup.SplitUp;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.SplitUpStartValuesHandler;
import com.calnolio.summa.shared.container.splitup.entry.ExtendedSplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitStornoReferenceTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * This class encapsulates the creation of a {@link SplitUpFacade} object.
 * For creating an instance of this class, it is mandatory to provide an
 * {@link Account}, {@link FinancialValueHolder}, {@link TimeLevel}
 * {@link ValuationLevel}, {@link TransactionCurrency},
 * {@link DisplayCurrency}, {@link LegalEntityPartner},
 * {@link TransactionType} and an {@link Period}.
 * </p>
 */
public final class SplitUpBuilder {
    /**
     * Saldo switch context passed to the collectors.
     * <p>
     * {@link #NONE} - No switch context
     * </p>
     */
    public enum SaldoSwitchContextType {
        POSITIVE,
        NEGATIVE,
        NONE;
    }

    private final SplitUpFacade splitUpFacade;
    private final SplitUpEntryContext2 context;

    private ScaledProgressBarStatusUpdater progressUpdater;

    /**
     * Constructs a new SplitUp object by the submitted parameters.
     *
     * @param benutzerdefinierteDatenstruktur
     *            the user defined data structure
     * @param hierarchy
     *            the hierarchy (not a profit center)
     * @param groupLevel
     *            the group level
     * @param valuationLevel
     *            the valuation level
     * @param transactionCurrency
     *            the transaction currency
     * @param displayCurrency
     *            the display currency
     * @param originalLEP
     *            the legal entity partner
     * @param totalTransactionType
     *            the transaction type
     * @param requestPeriod
     *            the period
     */
    public SplitUpBuilder(final Account benutzerdefinierteDatenstruktur, final FinancialValueHolder hierarchy,
            final TimeLevel groupLevel, final ValuationLevel valuationLevel,
            final TransactionCurrency transactionCurrency, final DisplayCurrency displayCurrency,
            final LegalEntityPartner originalLEP, final TransactionType totalTransactionType, final Period requestPeriod) {
        this(benutzerdefinierteDatenstruktur, hierarchy, groupLevel, valuationLevel, transactionCurrency,
                displayCurrency, originalLEP, totalTransactionType, requestPeriod, false);
    }

    /**
     * Constructs a new SplitUp object by the submitted parameters.
     *
     * @param benutzerdefinierteDatenstruktur
     *            the user defined data structure
     * @param hierarchy
     *            the hierarchy (not a profit center)
     * @param groupLevel
     *            the group level
     * @param valuationLevel
     *            the valuation level
     * @param transactionCurrency
     *            the transaction currency
     * @param displayCurrency
     *            the display currency
     * @param originalLEP
     *            the legal entity partner
     * @param totalTransactionType
     *            the transaction type
     * @param requestPeriod
     *            the period
     * @param checkHierarchy
     *            flag to check hierarchy
     */
    public SplitUpBuilder(final Account benutzerdefinierteDatenstruktur, final FinancialValueHolder hierarchy,
            final TimeLevel groupLevel, final ValuationLevel valuationLevel,
            final TransactionCurrency transactionCurrency, final DisplayCurrency displayCurrency,
            final LegalEntityPartner originalLEP, final TransactionType totalTransactionType, final Period requestPeriod,
            final boolean checkHierarchy) {
        // Asserts run only when assertions are enabled. Otherwise a profit center is not rejected
        // here.
        assert !(hierarchy instanceof ProfitCenter) : "Splitup only allowed for hierarchy elements!";

        // This builder always collects without a saldo switch context.
        final SaldoSwitchContextType saldoSwitchContext = SaldoSwitchContextType.NONE;
        final ActualTimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
        // The facade and context must exist before createCollectors and startProgress run, because
        // every collector is built from them.
        this.splitUpFacade = new SplitUp();
        final SplitUpEntryContext2.Builder builder = new SplitUpEntryContext2.Builder();
        builder.setAccount(benutzerdefinierteDatenstruktur);
        builder.setFinancialValueHolder(hierarchy);
        builder.setTimeLevel(groupLevel);
        builder.setValuationLevel(valuationLevel);
        builder.period(requestPeriod);
        builder.transactionCurrency(transactionCurrency);
        builder.displayCurrency(displayCurrency);
        builder.setTransactionType(totalTransactionType);
        builder.legalEntityPartnerValueProvider(originalLEP);
        this.context = builder.build();

        final MonthRange[] splittedPeriod = splitRanges(actualTimeLevel, groupLevel, requestPeriod);

        // These collectors fill the facade. startProgress builds a separate set only to count
        // entries.
        final List<SplitUpCollector> collectors = createCollectors();

        // Either index may be null, and both may be. With both null, nothing is collected and no
        // start values are set.
        boolean hasActual = splittedPeriod[0] != null;
        boolean hasGroup = splittedPeriod[1] != null;

        // The cast requires the account to be a BookableAccount.
        startProgress((BookableAccount) benutzerdefinierteDatenstruktur, valuationLevel, hasActual, hasGroup);

        // Collect SplitUpEntries
        if (hasActual)
            collectRange(splittedPeriod[0], actualTimeLevel, valuationLevel, collectors, saldoSwitchContext);
        if (hasGroup)
            collectRange(splittedPeriod[1], groupLevel, valuationLevel, collectors, saldoSwitchContext);

        // One sector covers both the actual and group collection.
        if (progressUpdater != null) {
            progressUpdater.finishSector();
        }

        // Start values come from the actual range whenever it exists, so the earliest part of the
        // request supplies them. The group range is used only when no actual part exists.
        if (hasActual)
            setStartValues(actualTimeLevel, splittedPeriod[0]);
        else if (hasGroup)
            setStartValues(groupLevel, splittedPeriod[1]);

        // The actual/planning difference is added only for currency unit accounts whose request
        // covers both the last actual month and the first usable group month.
        if (isCurrencyUnit() && isCarryForward(requestPeriod, groupLevel)) {
            // Set actual/planning differences for the selected currencies
            addCurrencyDifferences(transactionCurrency, displayCurrency);
        }

        if (checkHierarchy) {
            // Pair removal runs only when the caller asks for it and only for these aggregating
            // hierarchy types. It runs last, after every collector and the start values have
            // filled the facade.
            if (hierarchy instanceof PersistentOrganisationSubTotal ||
                    hierarchy instanceof PersistentConsolidationAreaReference ||
                    hierarchy instanceof PersistentConsolidationUnitSubTotal ||
                    hierarchy instanceof PersistentResidualValue ||
                    hierarchy instanceof PersistentOrganisationGroup ||
                    hierarchy instanceof PersistentConsolidationUnitGroupAuto ||
                    hierarchy instanceof PersistentConsolidationUnitGroupIndividual) {
                // lookup retrograde levels of the consolidation units below the hierarchy
                Map<Long, Integer> levelLookup = new HashMap<>();
                // Consolidation unit references at any depth are included. The lookup stays empty
                // if there are none.
                collectConsolidationUnits(hierarchy, levelLookup);

                // remove matching SplitUpEntry pairs (for the distinct consolidation units)
                removeMatchingPairs(levelLookup);
            }
        }
    }

    /**
     * Gets the SplitUpFacade itself.
     *
     * @return a fully built SplitUpFacade.
     */
    public SplitUpFacade getSplitUpFacade() {
        return this.splitUpFacade;
    }

    /**
     * <p>
     * Return if the display currency is convertible for the financial area
     * and the transaction currency.
     * </p>
     *
     * @param displayCurrency the displaycurrency
     * @param financialArea the financialarea
     * @param transactionCurrency the transaction currency
     * @return return <code>true</code> if display currency can convert the transaction currency.
     */
    static boolean isDisplayConvertible(DisplayCurrency displayCurrency, FinancialArea financialArea,
            TransactionCurrency transactionCurrency) {
        // This check runs first, so a technical currency is rejected even when its display
        // currency equals the selected one.
        if (transactionCurrency.isTechnicalTransactionCurrency()) {
            // technical transaction currencies are never convertible
            return false;
        }
        if (transactionCurrency.getDisplayCurrency().getObjectID() == displayCurrency.getObjectID()) {
            return true;
        }
        // Any active conversion in the financial area from the transaction currency to the display
        // currency is enough.
        if (financialArea.getCurrencySupport().getActiveCurrencyConversion(transactionCurrency, displayCurrency) != null) {
            return true;
        }
        return false;
    }

    /**
     * <p>
     * Return if the origin can be reached via the supplied valuation level,
     * which can be a {@link ValuationLevelGroup} or a {@link ValuationLevelDelta}.
     * </p>
     *
     * @param origin the origin of {@link ValuationLevelDelta}
     * @param defaultValuationLevel the defaultvaluationlevel
     * @return return <code>true</code> the origin can be reached.
     */
    static boolean matchesLevel(final OrganisationElementReference<?, ?> origin, final ValuationLevel defaultValuationLevel) {
        return SplitUpBuilder.matchesLevel(origin, defaultValuationLevel, false);
    }

    /**
     * Whether values of the reference count for the valuation level (a group or a delta); see
     * {@link #matchesLevel(OrganisationElementReference, ValuationLevel)}.
     */
    static boolean isRelevantForValuationLevel(final OrganisationElementReference<?, ?> reference, final ValuationLevel valuationLevel) {
        return matchesLevel(reference, valuationLevel);
    }

    /**
     * Whether values of the reference count for the valuation level. For saldo switch values,
     * consolidation bookings don't count (see
     * {@link #matchesLevel(OrganisationElementReference, ValuationLevel, boolean)}).
     */
    static boolean isRelevant(final OrganisationElementReference<?, ?> reference, final ValuationLevel valuationLevel,
            final boolean saldoSwitchValues) {
        return matchesLevel(reference, valuationLevel, saldoSwitchValues);
    }

    /**
     * <p>
     * Return if the origin can be reached via the supplied valuation level,
     * which can be a {@link ValuationLevelGroup} or a {@link ValuationLevelDelta}.
     * </p>
     *
     * @param origin the origin of {@link ValuationLevelDelta}
     * @param defaultValuationLevel the defaultvaluationlevel
     * @param withoutConsolidationValues withoutConsolidationValues
     * @return return <code>true</code> the origin can be reached.
     */
    static boolean matchesLevel(final OrganisationElementReference<?, ?> origin, final ValuationLevel defaultValuationLevel,
            final boolean withoutConsolidationValues) {
        boolean valid = false;

        // For a group, only the first matching delta decides. With withoutConsolidationValues set,
        // that match is turned invalid for consolidation bookings.
        if (defaultValuationLevel instanceof ValuationLevelGroup) {
            for (final ValuationLevelDelta delta : ((ValuationLevelGroup) defaultValuationLevel)
                    .getAssignedValuationLevels()) {
                // The origin must also be a FinancialValueHolder, or the cast fails.
                if (SplitUpBuilder.matchesDelta((FinancialValueHolder) origin, delta)) {
                    valid = true;
                    if (withoutConsolidationValues) {
                        valid = origin.getBookingValuationLevelType() != BookingValuationLevelType.CONSOLIDATION_BOOKING;
                    }
                    break;
                }
            }

        } else if (defaultValuationLevel instanceof ValuationLevelDelta) {
            final ValuationLevelDelta delta = (ValuationLevelDelta) defaultValuationLevel;

            valid = SplitUpBuilder.matchesDelta((FinancialValueHolder) origin, delta);
        } else {
            // Only ValuationLevelGroup and ValuationLevelDelta are supported; any other level type
            // fails fast.
            throw new IllegalArgumentException("should not happen: unexpected ValuationLevel instance " + defaultValuationLevel);
        }

        return valid;
    }

    /**
     * Each constant selects one value definition in readValue.
     */
    private enum ValueType {
        START,
        INC_DEC,
        END
    }

    /**
     * Creates a new {@link ScaledProgressBarStatusUpdater} if a lnfcsession is attached to the current request.
     */
    private void startProgress(final BookableAccount benutzerdefinierteDatenstruktur,
            final ValuationLevel defaultValuationLevel, final boolean collectActualTimeLevel, final boolean collectGroupLevel) {
        final Session session = SessionManager.currentSessionOrNull();
        // Outside an LNFCSession, progressUpdater stays null. The collectors then receive null,
        // and finishSector is skipped.
        if (session instanceof LNFCSession) {
            int entryCount = 0;
            // Fresh collectors are used for counting, so counting leaves no state in the
            // collectors that do the real collection.
            for (final SplitUpCollector collector : createCollectors()) {
                entryCount += collector.countSplitsWithFlags(benutzerdefinierteDatenstruktur, defaultValuationLevel,
                        collectActualTimeLevel, collectGroupLevel);
            }

            progressUpdater = new ScaledProgressBarStatusUpdater((LNFCSession) session, entryCount, 100, "KEY_CreateSplitUp");
        }
    }

    private static boolean matchesDelta(final FinancialValueHolder origin, final ValuationLevelDelta delta) {
        // Origins without a booking valuation level type match every delta.
        if (origin instanceof BookingEntryValuationLevelTypeHolder) {
            if (!SummaRoot.current().getOrganisationElementFacade().valuationLevelTypeFitsForBookingValuationLevelType(
                    delta.getValuationLevelDeltaType(),
                    ((BookingEntryValuationLevelTypeHolder) origin).getBookingValuationLevelType()))
                return false;
        }
        return true;
    }

    /**
     * Indicates if carry forward (add up movements from previous month to start
     * value).
     *
     * @param period
     *            the period
     * @param timeLevel
     *            the timelevel
     * @return true, if carry forward (add up movements from previous month to
     *         start value)
     */
    private boolean isCarryForward(Period period, TimeLevel timeLevel) {
        if (timeLevel.isActualTimeLevel()) {
            return false;
        }
        // Example: the group level is usable from July. Carry forward then holds only if the
        // period contains both June and July. The actual time level never carries forward.
        Month firstMonthTimeLevel = timeLevel.getUsableMonthRange().getFirstMonth();
        return period.toMonthRange().contains(firstMonthTimeLevel.createMonth(-1)) &&
                period.toMonthRange().contains(firstMonthTimeLevel);
    }

    /**
     * <p>
     * Hook to be called during the initialization of a {@link SplitUpBuilder}. The method
     * takes care of explicitly {@link TransactionCurrency} and {@link TransactionCurrency#isAllTransactionCurrencies()}.
     * </p>
     * <p>
     * Adds the actual/planning difference for the selected transaction currency.
     * If all transaction currencies are set, every booked transaction currency
     * that is convertible into the selected display currency is taken.
     * </p>
     *
     * @param selectedTransactionCurrency the selected transaction currency of the user
     * @param selectedDisplayCurrency the selected display currency of the user
     */
    private void addCurrencyDifferences(final TransactionCurrency selectedTransactionCurrency,
            final DisplayCurrency selectedDisplayCurrency) {
        if (selectedTransactionCurrency.isAllTransactionCurrencies()) {
            // Currencies are collected from every financial area of the hierarchy. A currency is
            // kept if it converts in at least one area, and the set keeps each one once.
            final Set<? extends FinancialArea> availableFinancialAreas = SplitUpCollector.collectFinancialAreas(context
                    .getFinancialValueHolder(), context.getValuationLevel());

            final Set<TransactionCurrency> bookedTransactionCurrencies = new HashSet<>();
            for (FinancialArea next : availableFinancialAreas) {
                final Set<TransactionCurrency> nextBookedTxs = LNValueStorage.current().getBookedDimensionUsage()
                        .getBookedTransactionCurrencies(context.getAccount(), next);
                for (TransactionCurrency toBeAdded : nextBookedTxs) {
                    if (isDisplayConvertible(selectedDisplayCurrency, next, toBeAdded)) {
                        bookedTransactionCurrencies.add(toBeAdded);
                    }
                }
            }

            for (final TransactionCurrency nextTransactionCurrency : bookedTransactionCurrencies) {
                addCurrencyDifference(nextTransactionCurrency, selectedDisplayCurrency);
            }
        } else {
            addCurrencyDifference(selectedTransactionCurrency, selectedDisplayCurrency);
        }
    }

    /**
     * <p>
     * Add the difference of the first month value and the previous month in the same currency.
     * </p>
     * <p>
     * The start value of the first usable month of the group level is compared with
     * the end value of the month before in the actual time level, both in the display
     * currency and in the display currency of the transaction currency. Both values are
     * read via the method {@link #readValue}. The differences are only passed to the
     * SplitUp if the display currency difference is not zero.
     * </p>
     *
     * @param transactionCurrency
     *            the TransactionCurrency to add the difference for
     * @param displayCurrency
     *            the DisplayCurrency
     */
    private void addCurrencyDifference(final TransactionCurrency transactionCurrency,
                                       final DisplayCurrency displayCurrency) {
        // Example: the actual level ends June at 1000 and the group level starts July at 1200,
        // which gives a difference of 200. The same difference is computed again in the display
        // currency of the transaction currency, unless that currency is the selected display
        // currency.
        final TimeLevel groupLevel = context.getTimeLevel();
        final ActualTimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
        final DisplayCurrency displayCurrencyOfTransactionCurrency = transactionCurrency.getDisplayCurrency();

        // read previous end
        long txPreviousEndDc = readValue(actualTimeLevel, transactionCurrency, displayCurrency, ValueType.END,
            groupLevel.getUsableMonthRange().getFirstMonth().createMonth(-1));

        // read first minus previous = actual/planning difference
        long txActualPlanningDiffDc = readValue(groupLevel, transactionCurrency, displayCurrency, ValueType.START,
            groupLevel.getUsableMonthRange().getFirstMonth()) - txPreviousEndDc;

        long txActualPlanningDiffDcOfDc;
        if (displayCurrency.getObjectID() == displayCurrencyOfTransactionCurrency.getObjectID()) {
            // if both currencies are identical than the actual/planning difference of the tc and dc is the same
            txActualPlanningDiffDcOfDc = txActualPlanningDiffDc;
        } else {
            // same procedure as before, but with the DcOfTc as viewCurrency
            long previousEndTxDc = readValue(actualTimeLevel, transactionCurrency, displayCurrencyOfTransactionCurrency,
                    ValueType.END, groupLevel.getUsableMonthRange().getFirstMonth().createMonth(-1));

            txActualPlanningDiffDcOfDc = readValue(groupLevel, transactionCurrency, displayCurrencyOfTransactionCurrency,
                    ValueType.START, groupLevel.getUsableMonthRange().getFirstMonth()) - previousEndTxDc;
        }

        // The holder is added only when the display currency difference is non-zero. A non-zero
        // difference in the display currency of the transaction currency alone is dropped.
        if (txActualPlanningDiffDc != 0) {
            // create actual/planning difference if existing
            SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder actualPlanningDifferenceValueHolder =
                    new SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder(
                            txActualPlanningDiffDc, txActualPlanningDiffDcOfDc);
            this.splitUpFacade.addActualPlanningDifferenceFor(displayCurrencyOfTransactionCurrency.createIdentifiableView(),
                    displayCurrency.createIdentifiableView(), actualPlanningDifferenceValueHolder);
        }
    }

    /**
     * Checks if is 'Currency unit'.
     *
     * @return true, if is currency unit
     */
    private boolean isCurrencyUnit() {
        return context.getAccount().getAccountType().getUnitType() == 11;
    }

    /**
     * Read a single Value for the given GroupLevel/ActualTimeLevel, Valuation- and TimeLevel for a single month.
     *
     * @param selectedTimeLevel Either the group level or actual time level
     * @param viewCurrency View transaction currency
     * @param displayCurrency Viewed display currency
     * @param valueType Start/increment/decrement/endvalue to read
     * @param readPeriod Period to read
     * @return The read value for the current value type.
     */
    private long readValue(TimeLevel selectedTimeLevel, TransactionCurrency viewCurrency,
                           DisplayCurrency displayCurrency, ValueType valueType, Period readPeriod) {
        // value definition IDs of the start, movement and end value
        int definitionID;
        // An unknown value type fails instead of reading an arbitrary definition.
        switch (valueType) {
            case START:
                definitionID = 21;
                break;
            case INC_DEC:
                definitionID = 23;
                break;
            case END:
                definitionID = 25;
                break;
            default:
                throw new IllegalArgumentException("unknown valueType " + valueType);
        }

        // The key mirrors the one in setStartValues. Only the time level and the two currencies
        // vary per call.
        MutableValueKey key = new MutableValueKey();
        key.setValueHolder(context.getAccount());
        key.setFinancialValueHolder(context.getFinancialValueHolder());
        key.setTimeLevel(selectedTimeLevel);
        key.setValuationLevel(context.getValuationLevel());
        key.setTransactionCurrency(viewCurrency);
        key.setDisplayCurrency(displayCurrency);
        key.setLegalEntityPartner(context.getLegalEntityPartner());
        // Don't filter by TransactionType
        key.setTransactionType(new long[] {-9999L});

        // The value is read as a view value for the given period, while start values in
        // readStartValue use getValue.
        return AccountValueAccessBridge.getValue(key).getViewValue(readPeriod, (byte) definitionID);
    }

    /**
     * Collects a single range.
     *
     * @param range
     *            The range to collect.
     * @param defaultTimeLevel
     *            The default time-level (used to construct the split-up)
     * @param defaultValuationLevel
     *            The default valuation level (used to construct the split-up)
     * @param collectors
     *            The collectors to use.
     * @param contextType the split up context type
     */
    private void collectRange(MonthRange range, TimeLevel defaultTimeLevel, ValuationLevel defaultValuationLevel,
            List<SplitUpCollector> collectors, SaldoSwitchContextType contextType) {
        // Items are gathered once per range and shared by all collectors and all deltas.
        final LinkedHashSet items = SplitUpCollector.collectItems(defaultTimeLevel,
                context.getAccount(), context.getFinancialValueHolder(), defaultValuationLevel, context
                        .getLegalEntityPartner(), range, context.getTransactionCurrency());

        for (SplitUpCollector collector : collectors) {
            collector.collect2(defaultTimeLevel, defaultValuationLevel, range, contextType, items, this.progressUpdater);

            // Each collector runs once for the level itself. For a valuation level group, it then
            // runs again for every assigned delta.
            if (defaultValuationLevel instanceof ValuationLevelGroup) {
                for (final ValuationLevelDelta delta : ((ValuationLevelGroup) defaultValuationLevel)
                        .getAssignedValuationLevels()) {
                    collector.collect2(defaultTimeLevel, delta, range, contextType, items, this.progressUpdater);
                }
            }
        }
    }

    /**
     * Sets the start values from saldo-accounts.
     *
     * @param timeLevel the timelevel
     * @param range the range
     */
    private void setStartValues(TimeLevel timeLevel, Period range) {
        // Only cumulative accounts read a start value; every other value type yields 0.
        final boolean cumulativeAccount = context.getAccount().getAccountType().getValueType() == 2;

        MutableValueKey key = new MutableValueKey();
        final TransactionCurrency transactionCurrency = context.getTransactionCurrency();
        final DisplayCurrency displayCurrency = context.getDisplayCurrency();
        key.setValueHolder(context.getAccount());
        key.setFinancialValueHolder(context.getFinancialValueHolder());
        key.setTimeLevel(timeLevel);
        key.setValuationLevel(context.getValuationLevel());
        key.setTransactionCurrency(transactionCurrency);
        key.setDisplayCurrency(displayCurrency);
        key.setLegalEntityPartner(context.getLegalEntityPartner());
        // Don't filter by TransactionType
        key.setTransactionType(new long[] {-9999L});

        long startValue = readStartValue(range, cumulativeAccount, key);

        // Non currency unit accounts get a single start value and return early. No display
        // currency or display-currency-of-transaction-currency start values are set for them.
        if (!isCurrencyUnit()) {
            // transaction currency type - use this startvalue only, whether
            // display currency is available or not.
            this.splitUpFacade.setSplitUpNotCurrencyUnitTypeStartValue(startValue);
            return;
        }

        // set display currency start value
        this.splitUpFacade.setDisplayCurrencyStartValue(startValue);

        // For every other currency object ID, one extra read is made with the key's display
        // currency switched. For the ID compared here, all booked transaction currencies are
        // scanned instead.
        if (transactionCurrency.getObjectID() != 1355L) {

            // The key is mutated in place, so it must not be reused for display currency reads
            // after this.
            key.setDisplayCurrency(transactionCurrency.getDisplayCurrency());

            // set display currency of tc start value
            long dcOfTcStartValue = readStartValue(range, cumulativeAccount, key);
            this.splitUpFacade.setSplitUpDisplayCurrencyOfTransactionCurrencyStartValue(dcOfTcStartValue);

            // set start value display currency
            this.splitUpFacade.setDcOfTcStartValueDisplayCurrency(transactionCurrency.getDisplayCurrency()
                    .createIdentifiableView());
        } else {
            setStartValuesForAllCurrencies(key, range, cumulativeAccount);
        }
    }

    /**
     * Set start value for all currencies.
     *
     * @param key the key
     * @param range the range
     * @param cumulativeAccount true if the value type of the account is cumulative
     */
    private void setStartValuesForAllCurrencies(MutableValueKey key, Period range, boolean cumulativeAccount) {
        final Set<TransactionCurrency> allBookedTransactionCurrencies = new HashSet<>();
        final Set<? extends FinancialArea> availableFinancialAreas = SplitUpCollector.collectFinancialAreas(context
                .getFinancialValueHolder(), context.getValuationLevel());
        for (final FinancialArea next : availableFinancialAreas) {
            final Set<TransactionCurrency> nextBookedTxs = LNValueStorage.current().getBookedDimensionUsage()
                    .getBookedTransactionCurrencies(context.getAccount(), next);
            allBookedTransactionCurrencies.addAll(nextBookedTxs);
        }

        DisplayCurrency foundDisplayCurrency = null;
        long foundStartValue = 0;
        // A value is stored only when exactly one booked transaction currency has a non-zero start
        // value. Two or more return early without setting anything, and none leaves the facade
        // unchanged. With that rule, the unordered set iteration cannot change the outcome.
        for (final TransactionCurrency nextBookedTx : allBookedTransactionCurrencies) {
            key.setTransactionCurrency(nextBookedTx);
            key.setDisplayCurrency(nextBookedTx.getDisplayCurrency());

            final long nextValue = readStartValue(range, cumulativeAccount, key);
            if (nextValue == 0) {
                continue;
            }

            // Overwritten per non-zero value, but only kept when it came from the single currency
            // found.
            foundStartValue = nextValue;
            if (foundDisplayCurrency == null) {
                foundDisplayCurrency = nextBookedTx.getDisplayCurrency();
            } else {
                // more than one transaction currency with a start value, no display currency
                // of tc value
                return;
            }
        }
        // No booked currency had a non-zero start value, so the display currency of transaction
        // currency start value stays unset.
        if (foundDisplayCurrency == null) {
            return;
        }
        this.splitUpFacade.setSplitUpDisplayCurrencyOfTransactionCurrencyStartValue(foundStartValue);
        this.splitUpFacade.setDcOfTcStartValueDisplayCurrency(foundDisplayCurrency.createIdentifiableView());
    }

    /**
     * Read single start value.
     *
     * @param range the range
     * @param cumulativeAccount true if the value type of the account is cumulative
     * @param key the key
     * @return start value
     */
    private long readStartValue(Period range, boolean cumulativeAccount, MutableValueKey key) {
        long startValue = 0;
        // Non-cumulative accounts never touch the value storage and always return 0.
        if (cumulativeAccount) {
            startValue = AccountValueAccessBridge.getValue(key).getValue(range, (byte) 21);
        }
        return startValue;
    }

    /**
     * Splits the calculated ranges if necessary.
     *
     * @param actualTimeLevel the actual time level
     * @param timeLevel the timelevel
     * @param requestPeriod the requestperiod
     * @return MonthRange array with actual range at index 0 and requested
     *         range at index 1
     */
    private MonthRange[] splitRanges(TimeLevel actualTimeLevel, TimeLevel timeLevel, Period requestPeriod) {
        MonthRange actualRange = null, requestRange = null;

        // Equality is used, so an equal actual level takes only the actual branch.
        if (timeLevel.equals(actualTimeLevel)) {
            actualRange = requestPeriod.toMonthRange().getInterSection(actualTimeLevel.getUsableMonthRange());
        } else {
            requestRange = requestPeriod.toMonthRange().getInterSection(timeLevel.getUsableMonthRange());
            if (requestRange != null) {
                if (requestRange.getFirstPeriod().after(requestPeriod.getFirstPeriod().getFirstMonth())) {
                    // This actual range is built from the request start up to the month before the
                    // group range. It is not cut to the actual level's usable months.
                    actualRange = requestPeriod.getFirstMonth().join(requestRange.getFirstMonth().createMonth(-1));
                }
            } else {
                actualRange = requestPeriod.toMonthRange().getInterSection(actualTimeLevel.getUsableMonthRange());
            }
        }

        return new MonthRange[] {actualRange, requestRange};
    }

    /**
     * Creates the collectors.
     *
     * @return the list
     */
    private List<SplitUpCollector> createCollectors() {
        final Map componentInfoMap = new HashMap<>();
        // The view cache and component info map are shared by the collectors of one list, but each
        // call creates new ones. QuotedSplitUpBuilder gets the cache but no map.
        final IdentifiableViewCache viewCache = new IdentifiableViewCache();

        final List<SplitUpCollector> collectors = new ArrayList<>(4);
        collectors.add(new SplitUpEntryCollector(viewCache, isCurrencyUnit(), this.splitUpFacade, this.context,
                componentInfoMap));
        collectors.add(new ConvertedSplitUpBuilder(this.splitUpFacade, this.context, viewCache, componentInfoMap));
        collectors.add(new CurrencyDifferenceSplitUp(this.splitUpFacade, this.context, viewCache, componentInfoMap));
        collectors.add(new QuotedSplitUpBuilder(this.splitUpFacade, this.context, viewCache));
        return collectors;
    }

    /**
     * Fills the map with all consolidation units below the holder and their retrograde level.
     *
     * @param financialValueHolder the financial value holder.
     * @param levelLookup the result map
     */
    private void collectConsolidationUnits(final FinancialValueHolder financialValueHolder,
            final Map<Long, Integer> levelLookup) {
        final Iterator<?> valueChildren = financialValueHolder.getValueChildren();
        // Recursion continues below consolidation unit references too. A unit reached twice keeps
        // the level of the last visit.
        while (valueChildren.hasNext()) {
            FinancialValueHolder children = (FinancialValueHolder) valueChildren.next();
            if (children instanceof PersistentConsolidationUnitReference) {
                final Integer retrogradeLevel = RetrogradeServerUtil.findRetrogradeLevel((OrganisationElement) children);
                // The map is keyed by the target's object ID, which the tree data nodes are later
                // looked up by.
                levelLookup.put(((OrganisationElementReference<?, ?>) children).getTarget().getObjectID(), retrogradeLevel);
            }

            collectConsolidationUnits(children, levelLookup);
        }
    }

    /**
     * Removes consolidation and storno pairs (with according to consolidation unit).
     *
     * @param levelLookup map with the retrograde levels
     */
    private void removeMatchingPairs(final Map<Long, Integer> levelLookup) {
        // The consolidation entries are walked in ascending retrograde level order. The storno
        // list is sorted the same way, so lower levels pair up first. Each storno entry is used at
        // most once because it is removed once matched.
        final List<SplitUpEntry> consolidationUnitEntries = sortedConsolidationEntries(levelLookup);
        List<SplitUpEntry> stornoReferenceEntries = sortedStornoEntries(levelLookup);
        final Collection<SplitUpEntry> toRemove = new HashSet<>();

        // go through all consolidation entries
        for (final SplitUpEntry nextConsolidation : consolidationUnitEntries) {

            // find matching storno pair
            final Optional<SplitUpEntry> matchingPair = stornoReferenceEntries.stream()
                    .filter(candidate -> isMatchingPair(candidate, nextConsolidation)).findFirst();

            // The contains check only skips a consolidation entry that is already flagged. The
            // storno list is not changed in that case.
            if (matchingPair.isPresent() && !toRemove.contains(nextConsolidation)) {
                // if pair exists and no connection is already found between the two move on

                // set them both to be removed later on
                toRemove.add(nextConsolidation);
                toRemove.add(matchingPair.get());

                // remove the storno entry so that it is not matched again
                stornoReferenceEntries.remove(matchingPair.get());
            }
        }

        // remove the flagged entries in the splitup
        toRemove.forEach(this.splitUpFacade::removeSplitUpEntry);
    }

    /**
     * Returns the consolidation unit entries sorted by retrograde level,
     * or all entries if no retrograde levels are known.
     *
     * @param levelLookup map of retrograde levels
     * @return list of sorted consolidation entries
     */
    private List<SplitUpEntry> sortedConsolidationEntries(final Map<Long, Integer> levelLookup) {
        // With no retrograde levels known, the unfiltered entry list is returned unsorted.
        if (!levelLookup.isEmpty()) {
            // get all consolidation unit nodes
            return this.splitUpFacade.getUnmodifiableEntries().stream()
                    .filter(entry -> entry.getFinancialValueHolder() instanceof ConsolidationUnitTreeDataNode)
                    // sort them by lowest retrograde level
                    .sorted(Comparator.comparingInt(entry -> levelLookup
                            .getOrDefault(entry.getFinancialValueHolder().getObjectID(), 0)))
                    .collect(Collectors.toUnmodifiableList());

        }
        return this.splitUpFacade.getUnmodifiableEntries();
    }

    /**
     * Filters the consolidation unit storno reference entries and sorts them.
     *
     * @param levelLookup map of retrograde levels
     * @return list of sorted storno reference entries
     */
    private List<SplitUpEntry> sortedStornoEntries(final Map<Long, Integer> levelLookup) {
        // get all consolidation unit storno reference nodes
        return this.splitUpFacade.getUnmodifiableEntries().stream()
                .filter(entry -> entry.getFinancialValueHolder() instanceof ConsolidationUnitStornoReferenceTreeDataNode)
                // sort them by lowest retrograde level from their matching consolidation unit
                .sorted(Comparator.comparingInt(entry -> levelLookup.getOrDefault(
                        ((ConsolidationUnitReferenceTreeDataNode) entry.getFinancialValueHolder()).getTarget()
                        .getObjectID(), 0)))
                .collect(Collectors.toList());
    }

    /**
     * confirms if the two given entries are a matching pair (with according to consolidation dimension).
     *
     * @param stornoEntry the hopefully storno entry
     * @param consolidationEntry the hopefully matching consolidation entry
     * @return false if they do not match
     */
    private boolean isMatchingPair(final SplitUpEntry stornoEntry, final SplitUpEntry consolidationEntry) {
        final ConsolidationUnitStornoReferenceTreeDataNode stornoNode = (ConsolidationUnitStornoReferenceTreeDataNode) stornoEntry
                .getFinancialValueHolder();
        final ConsolidationUnitTreeDataNode consolidationNode = (ConsolidationUnitTreeDataNode) consolidationEntry
                .getFinancialValueHolder();

        // Only pairs referring to the same consolidation dimension element can match.
        if (consolidationNode.getConsolidationDimensionElementTargetOID() != stornoNode.getTarget()
                .getConsolidationDimensionElementTargetOID())
            return false;

        // A pair must come from different financial areas. Entries in the same area never match.
        if (stornoEntry.getFinancialArea().equals(consolidationEntry.getFinancialArea()))
            return false;

        if (!stornoEntry.getMonth().equals(consolidationEntry.getMonth()))
            return false;

        if (!stornoEntry.getLegalEntityPartner().equals(consolidationEntry.getLegalEntityPartner()))
            return false;

        if (!stornoEntry.getTransactionType().equals(consolidationEntry.getTransactionType()))
            return false;

        if (!stornoEntry.getValuationLevel().equals(consolidationEntry.getValuationLevel()))
            return false;

        if (!stornoEntry.getTimeLevel().equals(consolidationEntry.getTimeLevel()))
            return false;

        // The value source is compared by identity.
        if (stornoEntry.getValueSource() != consolidationEntry.getValueSource())
            return false;

        // The display currency values must cancel exactly, for example 500 against -500. A zero
        // value only matches zero.
        if (stornoEntry.getDisplayCurrencyValue() != (consolidationEntry.getDisplayCurrencyValue() * -1))
            return false;

        // check transaction currency value if available
        if (!hasMatchingCurrencyValues(stornoEntry, consolidationEntry))
            return false;

        // accept the pair if nothing of the previous did disprove the match
        return true;
    }

    /**
     * Checks the extended value of the two given entries, if necessary.
     *
     * @param stornoEntry - the storno entry
     * @param consolidationEntry - the consolidation entry
     * @return false if they do not match
     */
    private boolean hasMatchingCurrencyValues(final SplitUpEntry stornoEntry, final SplitUpEntry consolidationEntry) {
        // If either entry is not extended, the pair is judged on the display currency value alone.
        if (!(stornoEntry instanceof ExtendedSplitUpEntry) || !(consolidationEntry instanceof ExtendedSplitUpEntry))
            return true;

        final ExtendedSplitUpEntry euroStornoEntry = (ExtendedSplitUpEntry) stornoEntry;
        final ExtendedSplitUpEntry euroConsolidationEntry = (ExtendedSplitUpEntry) consolidationEntry;

        // If the display currencies of the transaction currency differ, the transaction
        // currency values are not compared.
        if (!euroStornoEntry.getDisplayCurrencyOfTransactionCurrency()
                .equals(euroConsolidationEntry.getDisplayCurrencyOfTransactionCurrency()))
            return true;

        if (euroStornoEntry.getTransactionCurrencyValue() == (euroConsolidationEntry.getTransactionCurrencyValue() * -1))
            return true;

        return false;
    }
}
