/*
 * Reads the saldo values of partner/holder tuples for one display currency and valuation level,
 * then books saldo switch and currency difference entries period by period through a
 * SaldoSwitchProcessor. The constructor scans every tuple once, in parallel for large inputs,
 * recording which partners have values on which holder and widening an interval over the positions
 * where values start. For each period, processPeriod refills per-tuple debit and credit
 * TupleValues (A a saldo amount, B its currency difference part) plus a grand total kept under the
 * null key. processTupleDifferences then books mirrored debit and credit entries from those
 * values, and it expects processPeriod to have created an entry for each registered tuple first.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.SaldoSwitchInformationProviderCapable.DebitCreditType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.TransientTuple;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ln.imdb.persistent.LongArray;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.Nullable;

/**
 * Scans the saldo values of partner/holder tuples for one currency and level and books the saldo switches.
 */
class SaldoSwitchPeriodScanner {
    /**
     * Fixed for the scanner's life; every saldo read and every booking uses this currency and the
     * level below.
     */
    private final DisplayCurrency currency;
    private final ValuationLevel level;

    /**
     * Widened by recordTupleIfNonEmpty for each non-empty saldo array read in the constructor; its
     * bounds are exposed through getIntervalMin and getIntervalMax.
     */
    private final Interval interval = new Interval();

    /**
     * Source of accounts, saldo values, transaction types and the target of all bookings.
     */
    private final SaldoSwitchProcessor processor;

    /** The partners per holder for which saldo values were found. */
    private final Map<FinancialValueHolder, Set<LegalEntityPartnerItem>> entitiesByHolder =
            new ConcurrentHashMap<>();

    /** The debit and credit sums for each tuple; the null key holds the grand total. */
    private final Map<Tuple<LegalEntityPartnerItem, FinancialValueHolder>, TupleValue> debitTuples =
            new UnifiedMap<>();
    /**
     * Credit-side counterpart of debitTuples, also holding its grand total under the null key;
     * neither map is written during the parallel constructor phase, which only touches
     * entitiesByHolder and the interval.
     */
    private final Map<Tuple<LegalEntityPartnerItem, FinancialValueHolder>, TupleValue> creditTuples =
            new UnifiedMap<>();

    /**
     * Lets collectSaldoSwitchValues pick the map for a side by its DebitCreditType.
     */
    private final Function<DebitCreditType, Map<Tuple<LegalEntityPartnerItem, FinancialValueHolder>,
                        TupleValue>> tuplesByType =
            type -> {
                // DEBIT and CREDIT are the enum's two constants, so the default branch is reached
                // only if the enum gains another constant.
                switch (type) {
                    case DEBIT:
                        return this.debitTuples;
                    case CREDIT:
                        return this.creditTuples;
                    default:
                        throw new IllegalArgumentException("snh: unknown type: " + type.name());
                }
            };

    SaldoSwitchPeriodScanner(SaldoSwitchProcessor processor,
                             DisplayCurrency currency,
                             ValuationLevel level,
                             @Nullable LegalEntityPartnerItem partner) {
        // The tuples to scan come from the processor for the given partner, which may be null; the
        // processor decides what that selects.
        this(processor, currency, level, processor.getTuplesFor(partner));
    }

    /**
     * Construct and initialize with data.
     * @param processor the processor used to read and book saldo switch values
     * @param currency cannot be the technical currency (null)
     * @param level for which the tuples were produced
     * @param tuples pairs of partners and financial value holders
     */
    SaldoSwitchPeriodScanner(SaldoSwitchProcessor processor,
                             DisplayCurrency currency,
                             ValuationLevel level,
                             Collection<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> tuples) {
        // Checked only when the JVM runs with assertions enabled; otherwise a null currency is
        // stored as is.
        assert (currency != null) :
                "AbstractLedgerSaldoSwitchUpdateEnhancer snh: saldoSwitch calculation for technical currency (displayCurrency null)";

        this.currency = currency;
        this.level = level;
        this.processor = processor;

        // Scanning in the constructor means the entities and the interval are already known before
        // the first processPeriod call.
        calculateTuples(tuples);
    }

    /**
     * Lowest bound recorded by the interval during the constructor scan.
     */
    int getIntervalMin() {
        return this.interval.getMin();
    }

    /**
     * Highest bound recorded by the interval during the constructor scan.
     */
    int getIntervalMax() {
        return this.interval.getMax();
    }

    /**
     * The period index i is passed on as the year of every saldo read in
     * accumulateCurrencyDifferences and to collectSaldoSwitchValues.
     */
    void processPeriod(final int i, ValueSource source, AVUpdateMap map) {
        // Both side accounts are looked up once per period; their currency difference accounts
        // decide which group values are read for each tuple.
        BookableAccount debitAccount = this.processor.getAccountByType(DebitCreditType.DEBIT);
        BookableAccount creditAccount = this.processor.getAccountByType(DebitCreditType.CREDIT);

        // Scratch values that accumulateCurrencyDifferences fills and then adds into the maps.
        TupleValue newDebitTupleValue = new TupleValue();
        TupleValue newCreditTupleValue = new TupleValue();

        // The grand totals also receive every tuple's values through accumulateTuple, so their B
        // part is cleared before the loop adds this period's differences again.
        resetTupleValue(null, debitTuples);
        resetTupleValue(null, creditTuples);

        for (Map.Entry<FinancialValueHolder, Set<LegalEntityPartnerItem>> e : getEntitiesByHolder().entrySet()) {
            final FinancialValueHolder valueHolder = e.getKey();
            final Set<LegalEntityPartnerItem> partners = e.getValue();
            for (LegalEntityPartnerItem partner : partners) {
                Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple =
                        new TransientTuple<>(partner, valueHolder);

                // Only the B part of an existing entry is cleared; the A part keeps what earlier
                // add calls put there, and a missing entry is created later by accumulateTuple.
                resetTupleValue(tuple, debitTuples);
                resetTupleValue(tuple, creditTuples);

                accumulateCurrencyDifferences(i, debitAccount, newDebitTupleValue, tuple,
                                              DebitCreditType.DEBIT, debitTuples);

                accumulateCurrencyDifferences(i, creditAccount, newCreditTupleValue, tuple,
                                              DebitCreditType.CREDIT, creditTuples);
            }

            // Only with an initialized model
            if (ModelRoot.isModelInitialized()) {
                // Runs after all partners of this holder were handled above, and adds its
                // per-partner results into the same debit and credit maps.
                collectSaldoSwitchValues(valueHolder, partners, source, i, map);
            }
        }
    }

    /**
     * Needs a grand total entry under the null key; if nothing was accumulated yet, get returns
     * null and getA throws a NullPointerException.
     */
    long getDebitTotal() {
        return this.debitTuples.get(null).getA();
    }

    /**
     * Same precondition as getDebitTotal, on the credit map.
     */
    long getCreditTotal() {
        return this.creditTuples.get(null).getA();
    }

    /**
     * Books, for every registered tuple, a saldo switch on both sides from the values of the side
     * named by type, plus the matching currency difference bookings.
     */
    void processTupleDifferences(final int year, DebitCreditType type, ValueSource source,
                                 AVUpdateMap map) {

        // Debit values are switched with sign -1 on the debit side and +1 on the credit side; for
        // CREDIT the signs swap.
        long sign = (type == DebitCreditType.DEBIT) ? -1 : 1;

        TupleValue newDebitTupleValue = new TupleValue();
        TupleValue newCreditTupleValue = new TupleValue();

        for (Map.Entry<FinancialValueHolder, Set<LegalEntityPartnerItem>> e : getEntitiesByHolder().entrySet()) {
            FinancialValueHolder holder = e.getKey();
            Set<LegalEntityPartnerItem> partners = e.getValue();

            for (LegalEntityPartnerItem p : partners) {
                Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple =
                        new TransientTuple<>(p, holder);

                // Every registered tuple must already have an entry from processPeriod, otherwise
                // tupleValue is null and getA throws.
                TupleValue tupleValue = (type == DebitCreditType.DEBIT
                                             ? this.debitTuples.get(tuple)
                                             : this.creditTuples.get(tuple));

                // A is the full saldo, B the currency difference part, and their difference is
                // what the saldo switch booking carries; for A=100 and B=30 the switch books 70
                // and the currency difference 30.
                long debitValue = tupleValue.getA();
                long currencyDifferenceValue = tupleValue.getB();
                long debitSkrValue = debitValue - currencyDifferenceValue;

                // Tuples with neither a saldo nor a currency difference produce no bookings and
                // leave the maps unchanged.
                if (debitValue == 0L && currencyDifferenceValue == 0L && debitSkrValue == 0L) {
                    continue;
                }

                // With type DEBIT, A=100 and B=30, this books -70 on the debit side with a
                // transaction type chosen for -100, and the next call books +70 on the credit side
                // chosen for +100.
                TransactionType transactionType =
                    bookSaldoSwitchEntry(year, source, map, sign, newDebitTupleValue, tuple, debitValue, debitSkrValue,
                                         DebitCreditType.DEBIT);

                TransactionType transactionTypeCredit =
                    bookSaldoSwitchEntry(year, source, map, -sign, newCreditTupleValue, tuple, debitValue, debitSkrValue,
                                         DebitCreditType.CREDIT);

                // The currency difference bookings use the period-end part of the source, while
                // the saldo switch bookings above use the source itself.
                ValueSource newSource = ValueSource.getPeriodEndPart(source);

                // The currency difference type is derived from the saldo switch type just chosen,
                // so each side's two bookings stay paired; with the example above it books -30 on
                // debit and +30 on credit.
                bookCurrencyDifferenceEntry(year, map, sign, transactionType, newDebitTupleValue, tuple,
                                            currencyDifferenceValue, DebitCreditType.DEBIT, newSource);

                bookCurrencyDifferenceEntry(year, map, -sign, transactionTypeCredit, newCreditTupleValue, tuple,
                                            currencyDifferenceValue, DebitCreditType.CREDIT, newSource);

                // Adds the booked amounts to the tuple and to the grand total of each side.
                accumulateTuple(debitTuples, tuple, newDebitTupleValue);
                accumulateTuple(creditTuples, tuple, newCreditTupleValue);
            }
        }
    }

    /** Reads the debit and credit saldo values of one tuple. */
    private void calculateTuple(Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple) {
        // A tuple's A part is the partner and its B part the value holder.
        FinancialValueHolder financialValueHolder = tuple.getB();
        LegalEntityPartnerItem legalEntityPartnerItem = tuple.getA();
        processTupleForType(financialValueHolder, legalEntityPartnerItem, DebitCreditType.DEBIT);
        processTupleForType(financialValueHolder, legalEntityPartnerItem, DebitCreditType.CREDIT);
    }

    /**
     * @param fvh the holder
     * @param lepi the entity
     * @param type the type
     */
    private void processTupleForType(FinancialValueHolder fvh,
                                     LegalEntityPartnerItem lepi,
                                     DebitCreditType type) {
        // The default saldo values are always read; the currency difference values below only when
        // the side's account has a currency difference account.
        recordTupleIfNonEmpty(fvh,
                              lepi,
                              this.processor.getSaldoValues(this.level,
                                                            this.currency,
                                                            lepi,
                                                            fvh,
                                                            type,
                                                            SaldoSwitchValueType.DEFAULT));

        if (this.processor.getAccountByType(type).hasACurrencyDifferenceAccount()) {
            recordTupleIfNonEmpty(fvh,
                                  lepi,
                                  this.processor.getSaldoValues(this.level,
                                                                this.currency,
                                                                lepi,
                                                                fvh,
                                                                type,
                                                                SaldoSwitchValueType.CURRENCY_DIFFERENCE));
        }
    }

    /**
     * A start index of -1 is taken as an array without values, so the tuple is neither registered
     * nor allowed to widen the interval.
     */
    private void recordTupleIfNonEmpty(FinancialValueHolder fvh,
                                       LegalEntityPartnerItem lepi,
                                       LongArray values) {
        int fstIx = values.getValueStartIndex();

        // Called from parallel workers as well, so registerEntity must tolerate concurrent calls
        // for the same holder.
        if (fstIx != -1) {
            registerEntity(fvh, lepi);
            interval.update(values, fstIx);
        }
    }

    private Map<FinancialValueHolder, Set<LegalEntityPartnerItem>> getEntitiesByHolder() {
        return this.entitiesByHolder;
    }

    DisplayCurrency getCurrency() {
        return this.currency;
    }

    ValuationLevel getLevel() {
        return this.level;
    }

    /**
     * Add to a total and a grand total.
     */
    private void accumulateTuple(Map<Tuple<LegalEntityPartnerItem, FinancialValueHolder>, TupleValue> tuples,
                                 Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple,
                                 TupleValue tupleValue) {
        // Every amount goes both to the tuple's own entry and to the grand total under the null
        // key, keeping the total equal to the sum of all added values.
        addToMap(tuples, tuple, tupleValue);
        addToMap(tuples, null, tupleValue);
    }

    /**
     * Reset a running total in a tuple state.
     * @param tuple to reset
     * @param tuples to work in
     */
    private void resetTupleValue(Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple,
                                 Map<Tuple<LegalEntityPartnerItem, FinancialValueHolder>, TupleValue> tuples) {

        // A missing entry is left alone rather than created.
        TupleValue tupleValue = tuples.get(tuple);

        if (tupleValue != null) {
            tupleValue.resetB();
        }
    }

    /** @return the transactionType */
    private TransactionType bookSaldoSwitchEntry(final int year,
                                                 final ValueSource source,
                                                 final AVUpdateMap avUpdateMap,
                                                 final long saldoSwitchSign,
                                                 final TupleValue newDebitTupleValue,
                                                 final Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple,
                                                 final long debitValue,
                                                 final long debitSkrValue,
                                                 final DebitCreditType type) {

        // The signed full saldo chooses the transaction type and becomes the A part, while the
        // booked amount is the signed saldo without its currency difference part.
        long value = saldoSwitchSign * debitValue;

        TransactionType transactionType =
                processor.getTransactionTypeFor(value, type);

        processor.addBooking(year,
                             getLevel(),
                             transactionType,
                             getCurrency(),
                             tuple.getA(),
                             saldoSwitchSign * debitSkrValue,
                             tuple.getB(),
                             source,
                             avUpdateMap,
                             type);

        // Overwrites A; the B part of this scratch value is only changed by
        // bookCurrencyDifferenceEntry.
        newDebitTupleValue.setA(value);

        return transactionType;
    }

    /** Book a corresponding currency difference for a booked saldo switch. */
    private void bookCurrencyDifferenceEntry(final int year,
                                             final AVUpdateMap avUpdateMap,
                                             final long saldoSwitchSign,
                                             final TransactionType transactionType,
                                             final TupleValue newDebitTupleValue,
                                             final Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple,
                                             final long currencyDifferenceValue,
                                             final DebitCreditType type,
                                             final ValueSource source) {
        // The currency difference account is handed over as a supplier, so it is looked up only if
        // SaldoSwitchUtil calls it.
        TransactionType saldodifferenzTransactionType =
            SaldoSwitchUtil.getCurrencyDifferenceType(transactionType, () -> processor
                                                          .getAccountByType(type).getCurrencyDifferenceAccount());

        final long value = saldoSwitchSign * currencyDifferenceValue;
        processor.addBooking(year, this.getLevel(), saldodifferenzTransactionType, this.getCurrency(),
                             tuple.getA(), value, tuple.getB(), source, avUpdateMap, type);

        // The B part collects the signed currency difference actually booked.
        newDebitTupleValue.addB(value);
    }

    /**
     * Reads the default and currency difference saldo values of a tuple and adds them to the totals.
     *
     * @param accountToUse whose currency difference account is taken
     * @param newDebitTupleValue temporary tuple value to accumulate the values of the current period
     * @param tuple reference to the partner and FinancialValueHolder
     * @param tuples collection of the tuples of the given type
     */
    private void accumulateCurrencyDifferences(final int year,
                                               final BookableAccount accountToUse,
                                               final TupleValue newDebitTupleValue,
                                               final Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple,
                                               final DebitCreditType type,
                                               final Map<Tuple<LegalEntityPartnerItem, FinancialValueHolder>, TupleValue> tuples) {

        // The default saldo of the tuple for this period becomes A; the loop below adds the
        // currency difference part.
        long debitTotal = processor.getSaldoValue(getLevel(),
                                                  year,
                                                  getCurrency(),
                                                  tuple.getA(),
                                                  tuple.getB(),
                                                  type,
                                                  SaldoSwitchValueType.DEFAULT);

        newDebitTupleValue.setA(debitTotal);

        // Must not be null, since its transaction category is read unconditionally in the loop
        // below.
        BookableAccount currencyDifferenceAccount = accountToUse.getCurrencyDifferenceAccount();

        // One saldo read per transaction group of the currency difference account's category; all
        // groups add into B.
        for (TransactionGroup transactionGroup :
                currencyDifferenceAccount.getTransactionCategory().getTransactionGroups()) {
            long currencyDifference =
                processor.getSaldoValueForGroup(getLevel(), year, getCurrency(), tuple.getA(), tuple.getB(),
                                                transactionGroup, type, SaldoSwitchValueType.CURRENCY_DIFFERENCE);

            newDebitTupleValue.addB(currencyDifference);
            // When the currency difference account is a separate account its amounts are also
            // added to A; for default 100 and groups 10 and 5 this gives A=115, B=15, so the
            // switched part A-B is 100. When it is the account itself, A stays 100 and A-B is 85.
            if (currencyDifferenceAccount != accountToUse) {
                newDebitTupleValue.addA(currencyDifference);
            }
        }

        // Adds the filled scratch value to the tuple's entry and the grand total, creating either
        // if absent.
        accumulateTuple(tuples, tuple, newDebitTupleValue);
    }

    /**
     * Calculate tuple values.
     * Implementation distinguishes between sequential and parallel mode.
     * @param tuples to calculate
     */
    private void calculateTuples(Collection<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> tuples) {

        // Parallel only with an initialized model and more than 50 tuples
        if (ModelRoot.isModelInitialized() && tuples.size() > 50) {
            // Parallel work requires an initialized model and more than 50 tuples; anything else,
            // including an empty collection, runs sequentially.
            calculateTuplesInParallel(tuples);
        } else {
            calculateTuplesSequentially(tuples);
        }
    }

    private void calculateTuplesInParallel(
            Collection<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> tuples) {
        // Uses all but two processors, at least one: 8 processors give 6 workers, 2 processors
        // give 1.
        ParallelCalculator<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> parallelCalculator =
                new ParallelCalculator<>("Saldo switch parallel calculation corrupt", this::calculateTuple,
                                         Math.max(1, Runtime.getRuntime().availableProcessors() - 2));
        parallelCalculator.addIterator(tuples.iterator());
        // The constructor continues only after this call, so the entities and interval are filled
        // before the scanner is used.
        parallelCalculator.calculateAndWait();
    }

    private void calculateTuplesSequentially(
            Collection<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> tuples) {
        // Runs on the calling thread in the tuples' iteration order.
        tuples.forEach(this::calculateTuple);
    }

    private void collectSaldoSwitchValues(final FinancialValueHolder valueHolder,
                                          final Set<LegalEntityPartnerItem> entities,
                                          final ValueSource source,
                                          final int i,
                                          AVUpdateMap avUpdateMap) {


        // The processor computes per-partner debit values for this holder and period, given the
        // same source and update map used for the bookings.
        Map<LegalEntityPartnerItem, TupleValue> debitSaldoSwitchValues =
                processor.computeTupleValues(i,
                                             this.level,
                                             this.currency,
                                             valueHolder,
                                             entities,
                                             source,
                                             avUpdateMap,
                                             DebitCreditType.DEBIT);

        // short circuit
        if (debitSaldoSwitchValues.isEmpty()) {
            // An empty debit result also skips the credit side for this holder.
            return;
        }

        for (Map.Entry<LegalEntityPartnerItem, TupleValue> e : debitSaldoSwitchValues
                .entrySet()) {
            // Each result is added under a fresh partner/holder tuple and into the debit grand
            // total.
            accumulateTuple(tuplesByType.apply(DebitCreditType.DEBIT),
                            new TransientTuple<LegalEntityPartnerItem, FinancialValueHolder>(e.getKey(),
                                                                                             valueHolder),
                            e.getValue());
        }

        // Computed only after the debit results were added to their map.
        Map<LegalEntityPartnerItem, TupleValue> creditSaldoSwitchValues =
                processor.computeTupleValues(i,
                                             this.level,
                                             this.currency,
                                             valueHolder,
                                             entities,
                                             source,
                                             avUpdateMap,
                                             DebitCreditType.CREDIT);

        for (Map.Entry<LegalEntityPartnerItem, TupleValue> e : creditSaldoSwitchValues
                .entrySet()) {
            accumulateTuple(tuplesByType.apply(DebitCreditType.CREDIT),
                            new TransientTuple<LegalEntityPartnerItem, FinancialValueHolder>(e.getKey(),
                                                                                             valueHolder),
                            e.getValue());
        }
    }

    /** Record entities affected on a holder to be able to use this information later. */
    private void registerEntity(FinancialValueHolder holder, LegalEntityPartnerItem partner) {
        // A fresh set is made on every call, and putIfAbsent keeps it only when the holder has
        // none yet; it returns the existing set otherwise, or null when the new set was stored.
        // The synchronized sets let parallel workers add partners to the same holder concurrently.
        Set<LegalEntityPartnerItem> tmpEntities = Collections.synchronizedSet(new HashSet<>());
        Set<LegalEntityPartnerItem> stateEntities = entitiesByHolder.putIfAbsent(holder, tmpEntities);
        (stateEntities != null ? stateEntities : tmpEntities).add(partner);
    }

    private void addToMap(Map<Tuple<LegalEntityPartnerItem, FinancialValueHolder>, TupleValue> map,
                          @Nullable Tuple<LegalEntityPartnerItem, FinancialValueHolder> tuple,
                          TupleValue tupleValue) {
        // UnifiedMap accepts a null key, which is how the grand total entry is created and updated
        // here.
        map.computeIfAbsent(tuple, t -> new TupleValue()).add(tupleValue);
    }
}
