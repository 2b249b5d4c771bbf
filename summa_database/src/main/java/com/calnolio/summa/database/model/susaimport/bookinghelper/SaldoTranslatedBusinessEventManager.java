/*
 * Collects saldo SuSa business events in a map from BESearchKey (time level, valuation level,
 * transaction currency, financial area) to a date-ordered map with one event per booking date.
 * Creating an event also creates empty stub events for the same date, one for each transaction
 * currency already booked in the financial area plus its default currency. Later requests for that
 * key and date refresh the surrounding ledger OIDs on all of these events. It also remembers
 * partitions of non-currency accounts and caches, per statistic ledger, whether that ledger has
 * bookable accounts.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 {@link SaldoTranslatedBusinessEventManager} is responsible for managing {@link SaldoTranslatedSuSaDocument.SaldoBusinessEvent} instances for the import of saldo susa files.
 <br>
 Therefore, it creates and manages a Map per {@link BESearchKey} which itself contains booking date and corresponding event.
 */
public class SaldoTranslatedBusinessEventManager {

    /**
     * A TreeMap, so keys are ordered and matched by BESearchKey.compareTo rather than equals; the
     * inner maps order events by booking date.
     */
    private final Map<BESearchKey, Map<Date, SaldoTranslatedSuSaDocument.SaldoBusinessEvent>> eventsByKey = new TreeMap<>();
    /**
     * Cache from statistic-book ledger OID to whether that ledger has non-currency bookable
     * accounts, filled on first request.
     */
    private final Map<Long, Boolean> statisticBookFlags = new HashMap<>();
    /**
     * Partitions whose account is not a currency account, as recorded by registerPartition.
     */
    private final Set<SuSaDocumentPartition> nonCurrencyPartitions = new HashSet<>();

    SaldoTranslatedBusinessEventManager() {
        super();
    }

    /**
     * Returns the event for the key and date, creating it on the first request together with stubs
     * for the other currencies. The first call fixes reference number, import name, description
     * and source name; later calls' values for these are ignored, while paFPM is applied every
     * time.
     */
    SaldoTranslatedSuSaDocument.SaldoBusinessEvent getOrCreateEvent(BESearchKey searchKey, @NotNull Date bookingDate, FinancialPositionModel paFPM, String referenceNumber, String importName, String description, String sourceName) {
        TimeLevel tl = searchKey.timeLevel;
        ValuationLevelDelta vl = searchKey.valuationLevel;
        FinancialArea fa = searchKey.financialArea;
        // The inner map is created lazily per key and sorted by the dates' natural order.
        Map<Date, SaldoTranslatedSuSaDocument.SaldoBusinessEvent> eventsByDate = this.eventsByKey.computeIfAbsent(searchKey, s -> new TreeMap<>(Comparator.naturalOrder()));
        SaldoTranslatedSuSaDocument.SaldoBusinessEvent event = eventsByDate.get(bookingDate);
        if (event == null) {
            event = new SaldoTranslatedSuSaDocument.SaldoBusinessEvent(bookingDate,
                tl,
                vl,
                searchKey.transactionCurrency,
                referenceNumber,
                importName,
                fa,
                description,
                sourceName);
            applyLedgerOIDs(event, paFPM);
            eventsByDate.put(bookingDate, event);
            // Alle anderen Waehrungen, die in der Finanzkreis bereits verbucht wurden sind leere Stubs
            new IncludeTransactionCurrencyIterator(fa.getCurrencySupport().getDefaultTransactionCurrency(), EntryManager.getBookedTransactionCurrencies(fa, false)).forEachRemaining(tc -> {
                SaldoTranslatedSuSaDocument.SaldoBusinessEvent impliciteStub_BE = new SaldoTranslatedSuSaDocument.SaldoBusinessEvent(bookingDate,
                    tl,
                    vl,
                    tc,
                    referenceNumber,
                    importName,
                    fa,
                    description,
                    sourceName);
                applyLedgerOIDs(impliciteStub_BE, paFPM);
                BESearchKey impliciteStub_Key = new BESearchKey(tl, vl, tc, fa);
                this.eventsByKey.computeIfAbsent(impliciteStub_Key, s -> new TreeMap<>(Comparator.naturalOrder())).putIfAbsent(impliciteStub_BE.getBookingDate(), impliciteStub_BE);
            });
        } else {
            // Auch die BusinessEvents der anderen bereits verbuchten Waehrungen erhalten die Ledger-OIDs
            new IncludeTransactionCurrencyIterator(fa.getCurrencySupport().getDefaultTransactionCurrency(), EntryManager.getBookedTransactionCurrencies(fa, false)).forEachRemaining(tc -> {
                SaldoTranslatedSuSaDocument.SaldoBusinessEvent be = this.eventsByKey.getOrDefault(new BESearchKey(tl, vl, tc, fa), Collections.emptyMap()).get(bookingDate);
                if (be == null) {
                    throw new IllegalStateException("snh: No BusinessEvent found for " + searchKey.toString() + " bookingDay=" + bookingDate);
                }
                applyLedgerOIDs(be, paFPM);
            });
        }
        return event;
    }

    /**
     * Partitions of currency accounts are not recorded, so containsPartition returns false for
     * them.
     */
    void registerPartition(SuSaDocumentPartition part, Account paAccount) {
        if (!AccountUtil.isCurrencyAccount(paAccount)) {
            nonCurrencyPartitions.add(part);
        }
    }

    /**
     * Flattens the events of all keys into a HashSet, so the result has no order and equal events
     * appear once.
     */
    Collection<SaldoTranslatedSuSaDocument.SaldoBusinessEvent> getAllEvents() {
        Collection<SaldoTranslatedSuSaDocument.SaldoBusinessEvent> allEvents = new HashSet<>();
        for (final Map<Date, SaldoTranslatedSuSaDocument.SaldoBusinessEvent> evs : eventsByKey.values()) {
            allEvents.addAll(evs.values());
        }
        return allEvents;
    }

    /**
     * Read-only view of the per-key maps in key order; the maps themselves are the live ones.
     */
    Collection<Map<Date, SaldoTranslatedSuSaDocument.SaldoBusinessEvent>> getEventMaps() {
        return Collections.unmodifiableCollection(eventsByKey.values());
    }

    boolean containsPartition(SuSaDocumentPartition part) {
        return nonCurrencyPartitions.contains(part);
    }

    /**
     * Only statistic books can return true. The account check runs once per ledger OID and is
     * answered from the cache afterwards.
     */
    boolean hasBookableAccounts(AbstractLedger ledger) {
        if (PositionModelUtil.isStatisticBook(ledger)) {
            long ledgerOID = ledger.getObjectID();
            Boolean hasBookableAccounts = statisticBookFlags.get(ledgerOID);
            if (hasBookableAccounts == null) {
                hasBookableAccounts = AccountUtil.getAllNonCurrencyBookableAccounts(ledger).hasNext();
                statisticBookFlags.put(ledgerOID, hasBookableAccounts);
            }
            return hasBookableAccounts;
        } else {
            return false;
        }
    }

    /**
     * Copies the surrounding ledger OIDs onto the event for general and sub ledgers. The
     * TransactionCategory type is rejected with IllegalArgumentException, and any other type
     * leaves the event unchanged.
     */
    private void applyLedgerOIDs(SaldoTranslatedSuSaDocument.SaldoBusinessEvent biContext, FinancialPositionModel paFPM) {
        final PositionModelType paMT = paFPM.getPositionModelType();
        switch (paMT) {
            case General_Ledger:
            case Sub_Ledger:
                biContext.setSurroundingLedgerOIDs(((AbstractLedger) paFPM).getSurroundingLedgerOIDs());
                break;
            case TransactionCategory:
                throw new IllegalArgumentException("snh: FinancialPositionModel '" + paMT.name() + "' is of type 'Spiegel'");
            default:
                break;
        }
    }

    /**
     Kapselt die Kriterien (TimeLevel, Bewertungsebene, Transaktionswaehrung, FinancialArea),
     fuer die je Buchungsdatum genau ein BusinessEvent verwaltet wird.
     */
    public static final class BESearchKey implements Comparable<BESearchKey> {

        private final TimeLevel timeLevel;
        private final ValuationLevelDelta valuationLevel;
        private FinancialArea financialArea;
        private TransactionCurrency transactionCurrency;

        public BESearchKey(TimeLevel timeLevel, ValuationLevelDelta valuationLevel, TransactionCurrency transactionCurrency, FinancialArea financialArea) {
            this.timeLevel = timeLevel;
            this.valuationLevel = valuationLevel;
            this.transactionCurrency = transactionCurrency;
            this.financialArea = financialArea;
        }

        public TimeLevel getTimeLevel() {
            return timeLevel;
        }

        public FinancialArea getFinancialArea() {
            return financialArea;
        }

        /**
         * Orders by time level OID, then valuation level OID, then transaction currency OID with a
         * null currency first, then financial area OID. For example, two keys that differ only in
         * currency, one holding a currency with OID 5 and the other none, sort the key without a
         * currency first.
         */
        @Override
        public int compareTo(@NotNull BESearchKey that) {
            if (this.timeLevel.getObjectID() < that.timeLevel.getObjectID()) return -1;
            if (this.timeLevel.getObjectID() > that.timeLevel.getObjectID()) return 1;
            if (this.valuationLevel.getObjectID() < that.valuationLevel.getObjectID()) return -1;
            if (this.valuationLevel.getObjectID() > that.valuationLevel.getObjectID()) return 1;
            if ((this.transactionCurrency == null) && (that.transactionCurrency != null)) {
                return -1;
            } else if ((this.transactionCurrency != null) && (that.transactionCurrency == null)) {
                return 1;
            } else if (this.transactionCurrency != null) {
                if (this.transactionCurrency.getObjectID() < that.transactionCurrency.getObjectID()) return -1;
                else if (this.transactionCurrency.getObjectID() > that.transactionCurrency.getObjectID()) return 1;
            }
            if (this.financialArea.getObjectID() < that.financialArea.getObjectID()) return -1;
            if (this.financialArea.getObjectID() > that.financialArea.getObjectID()) return 1;
            return 0;
        }

        /**
         * Uses the fields' own equals and counts two null currencies as equal; time level,
         * valuation level and financial area must not be null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BESearchKey that = (BESearchKey) o;

            if (!timeLevel.equals(that.timeLevel)) return false;
            if (!valuationLevel.equals(that.valuationLevel)) return false;
            if ((this.transactionCurrency == null) && (that.transactionCurrency != null)) {
                return false;
            } else if ((this.transactionCurrency != null) && (that.transactionCurrency == null)) {
                return false;
            } else if ((this.transactionCurrency != null) && !transactionCurrency.equals(that.transactionCurrency)) return false;
            return financialArea.equals(that.financialArea);

        }

        /**
         * Hashes the same fields as equals, with a null currency contributing 0.
         */
        @Override
        public int hashCode() {
            int result = timeLevel.hashCode();
            result = 31 * result + valuationLevel.hashCode();
            result = 31 * result + ((transactionCurrency == null) ? 0 : transactionCurrency.hashCode());
            result = 31 * result + financialArea.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "BESearchKey{" +
                "timeLevel=" + timeLevel +
                ", valuationLevelDelta=" + valuationLevel +
                ", financialArea=" + financialArea +
                ", transactionCurrency=" + transactionCurrency +
                '}';
        }
    }
}
