/*
 * Holds the booking targets of a credit business event: profit center, valuation level,
 * transaction currency and one BookingDataDetailContainer per Key. getDefaultContainer fills every
 * Key with an empty detail container, and analyzeAndFixWithContainer fills gaps from another
 * instance. validateProperties collects a user message for each required account or field that is
 * still missing, and saveToMap and restoreFromMap move the state through a string-keyed map. The
 * methods that read detail containers expect an entry for every Key; getDefaultContainer and
 * restoreFromMap provide one, but the public constructor does not.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class CreditBEBookingDataContainer implements Serializable {
    /**
     * Each booking slot carries a persistentKey string and a delta flag. The flag is true only for
     * RUNNING_INTEREST_GUV, FEE_GUV and COMMITMENT_INTEREST_GUV.
     */
    public enum Key {
        CREDIT_BALANCE("bdCreditBalance", false),
        BORROWING_BANK("bdBorrowingBank", false),
        REPAYMENT_BANK("bdRepaymentBank", false),
        RUNNING_INTEREST_BANK("bdRunningInterestBank", false),
        RUNNING_INTEREST_GUV("bdRunningInterestGuV", true),
        FEE_BANK("bdFeeBank", false),
        FEE_GUV("bdFeeGuV", true),
        ACCRUAL_BALANCE("bdAccrualBalance", false),
        COMMITMENT_INTEREST_BANK("bdCommitmentInterestBank", false),
        COMMITMENT_INTEREST_GUV("bdCommitmentInterestGuV", true),
        UNSCHEDULED_REPAYMENT_BANK("bdUnscheduledRepaymentBank", false);

        private final String persistentKey;
        private final boolean isDeltaAccount;

        Key(String persistentKey, boolean isDeltaAccount) {
            this.persistentKey = persistentKey;
            this.isDeltaAccount = isDeltaAccount;
        }

        public String getPersistentKey() {
            return persistentKey;
        }
        
        /**
         * This is the enum constant name, which saveToMap and restoreFromMap use as the map key
         * instead of the persistent key.
         */
        public String getModelKey() {
        	return toString();
        }

        public boolean isDeltaAccount() {
            return isDeltaAccount;
        }

        /**
         * Searches all constants in turn and compares persistent keys with equals. A string that
         * matches none throws IllegalStateException rather than returning null.
         */
        public static Key fromPersistent(String persistentKey) {
            for (Key key : values()) {
                if (key.getPersistentKey().equals(persistentKey)) {
                    return key;
                }
            }
            throw new IllegalStateException("snh");
        }
    }

    private IdentifiableView profitCenter;
    private IdentifiableView valuationLevel;
    private TransactionCurrencyTreeDataNode transactionCurrency;
    /**
     * Keyed by Key. Each get(key).getAccount() call in this class needs a non-null container for
     * that key, or it throws a NullPointerException.
     */
    private final Map<Key, BookingDataDetailContainer> detailContainers = new HashMap<>();

    public static CreditBEBookingDataContainer getDefaultContainer(TransactionCurrencyTreeDataNode transactionCurrency) {
        final CreditBEBookingDataContainer retval = new CreditBEBookingDataContainer(transactionCurrency);
        for (Key key : Key.values()) {
            // Each Key gets its own new detail container, so later edits to one slot do not affect
            // another.
            retval.put(key, new BookingDataDetailContainer());
        }
        return retval;
    }


    /**
     * Creates instance with undefined profitCenter and valuationLevel
     *
     * @param transactionCurrencyTreeDataNode for the booking data
     */
    private CreditBEBookingDataContainer(TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode) {
        // Profit center and valuation level stay null, and the detail map stays empty until the
        // caller fills it.
        this.transactionCurrency = transactionCurrencyTreeDataNode;
    }


    /**
     * @param profitCenter                    the profit center which should be set
     * @param valuationLevel                  the valuation level which should be set
     * @param transactionCurrencyTreeDataNode for the booking data
     */
    public CreditBEBookingDataContainer(IdentifiableView profitCenter,
                                        IdentifiableView valuationLevel,
                                        TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode) {
        this.profitCenter = profitCenter;
        this.valuationLevel = valuationLevel;
        this.transactionCurrency = transactionCurrencyTreeDataNode;
    }

    public Set<Map.Entry<Key, BookingDataDetailContainer>> getDetailContainerMapEntries() {
        return detailContainers.entrySet();
    }

    public void put(Key key, BookingDataDetailContainer bookingDetailContainer) {
        detailContainers.put(key, bookingDetailContainer);
    }

    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return transactionCurrency;
    }

    /**
     * Like the other two setters, this returns false and keeps the field when the new value is
     * equal per Util.equals, so callers can react only to real changes.
     */
    public boolean setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode) {
        if (Util.equals(this.transactionCurrency, transactionCurrencyTreeDataNode)) {
            return false;
        }

        this.transactionCurrency = transactionCurrencyTreeDataNode;
        return true;
    }

    public IdentifiableView getProfitCenter() {
        return profitCenter;
    }

    public boolean setProfitCenter(@Nullable IdentifiableView profitCenter) {
        if (Util.equals(this.profitCenter, profitCenter)) {
            return false;
        }

        this.profitCenter = profitCenter;
        return true;
    }

    public IdentifiableView getValuationLevel() {
        return valuationLevel;
    }

    public boolean setValuationLevel(IdentifiableView valuationLevel) {
        if (Util.equals(this.valuationLevel, valuationLevel)) {
            return false;
        }

        this.valuationLevel = valuationLevel;
        return true;
    }

    /**
     * Only fills gaps: fields that are null, and detail slots whose account is null, take the
     * other container's value, while values already set are kept. Profit center, valuation level
     * and currency are shared by reference. Detail containers are copied through createCopy, so
     * the two instances do not share them. Both instances need an entry for every Key.
     */
    public void analyzeAndFixWithContainer(CreditBEBookingDataContainer other) {
        if (profitCenter == null) {
            profitCenter = other.getProfitCenter();
        }
        if (valuationLevel == null) {
            valuationLevel = other.getValuationLevel();
        }
        if (transactionCurrency == null) {
            transactionCurrency = other.getTransactionCurrency();
        }

        final Map<Key, BookingDataDetailContainer> otherDetailContainers = other.detailContainers;
        for (Key key : Key.values()) {
            if (detailContainers.get(key).getAccount() == null) {
                detailContainers.put(key, otherDetailContainers.get(key).createCopy());
            }
        }
    }

    public void validateProperties(List<UIUnicodeData<?, ?>> uiUnicodeDataErrors,
                                   boolean commitmentInterestBase,
                                   boolean feesBase,
                                   boolean unscheduledRepaymentBase,
                                   byte creditType) {

        // Appends one message per problem to the caller's list without clearing it, so the list
        // can collect errors from several validators. Nothing is thrown.
        if (valuationLevel == null) {
            uiUnicodeDataErrors.add(UIText.DE("Keine Bewertungsebene angegeben!"));
        }

        if (detailContainers.get(Key.CREDIT_BALANCE).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Kreditkonto angegeben!"));
        }

        if (transactionCurrency == null) {
            uiUnicodeDataErrors.add(UIText.DE("Keine Transaktionswährung angegeben!"));
        }

        // The message wording depends on whether creditType equals
        // CreditBEDataContainer.OBTAINED_CREDIT; any other value gets the second text.
        if (detailContainers.get(Key.BORROWING_BANK).getAccount() == null) {
            uiUnicodeDataErrors.add(creditType == CreditBEDataContainer.OBTAINED_CREDIT
                    ? UIText.DE("Kein Bankkonto für Kreditaufnahme angegeben!")
                    : UIText.DE("Kein Bankkonto für Kreditgewährung angegeben!")
            );
        }

        if (detailContainers.get(Key.ACCRUAL_BALANCE).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Abgrenzungskonto für Zinsen und Gebühren angegeben!"));
        }

        if (detailContainers.get(Key.REPAYMENT_BANK).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Bankkonto für die laufende Tilgung angegeben!"));
        }

        if (detailContainers.get(Key.RUNNING_INTEREST_BANK).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Bankkonto für die laufenden Zinsen angegeben!"));
        }

        if (detailContainers.get(Key.RUNNING_INTEREST_GUV).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Aufwandskonto für die laufenden Zinsen angegeben!"));
        }

        // The commitment interest, fee and unscheduled repayment accounts are checked only when
        // the matching flag is true, so a disabled feature never reports its missing accounts.
        if (commitmentInterestBase && detailContainers.get(Key.COMMITMENT_INTEREST_BANK).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Bankkonto für Bereitstellungszinsen angegeben!"));
        }

        if (commitmentInterestBase && detailContainers.get(Key.COMMITMENT_INTEREST_GUV).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Aufwandskonto für Bereitstellungszinsen angegeben!"));
        }

        if (feesBase && detailContainers.get(Key.FEE_BANK).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Bankkonto für Gebühren angegeben!"));
        }

        if (feesBase && detailContainers.get(Key.FEE_GUV).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Aufwandskonto für Gebühren angegeben!"));
        }

        if (unscheduledRepaymentBase && detailContainers.get(Key.UNSCHEDULED_REPAYMENT_BANK).getAccount() == null) {
            uiUnicodeDataErrors.add(UIText.DE("Kein Bankkonto für Sondertilgung angegeben!"));
        }

    }

    void restoreFromMap(Map<String, Object> persistentDataMap) {
        profitCenter = (IdentifiableView) persistentDataMap.get("profitCenter");
        valuationLevel = (IdentifiableView) persistentDataMap.get("valuationLevel");
        transactionCurrency = (TransactionCurrencyTreeDataNode) persistentDataMap.get("transactionCurrency");

        // The map is cleared and refilled for every Key. A key absent from the stored map leaves a
        // null container, and later getAccount() calls would fail on it.
        detailContainers.clear();
        for (Key key : Key.values()) {
            detailContainers.put(key, (BookingDataDetailContainer) persistentDataMap.get(key.getModelKey()));
        }
    }

    /**
     * Writes the three fields under fixed names and each detail container under its enum name,
     * matching what restoreFromMap reads; null values are written as they are.
     */
    void saveToMap(Map<String, Object> persistentDataMap) {
        persistentDataMap.put("profitCenter", profitCenter);
        persistentDataMap.put("valuationLevel", valuationLevel);
        persistentDataMap.put("transactionCurrency", transactionCurrency);

        for (Key key : Key.values()) {
            persistentDataMap.put(key.getModelKey(), detailContainers.get(key));
        }
    }
}
