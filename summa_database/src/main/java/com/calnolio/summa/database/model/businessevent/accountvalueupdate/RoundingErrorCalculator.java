/*
 * Collects quote rounding differences by day index and books their negation onto a rounding error
 * account per general ledger. recordRoundingError accumulates amounts in one LongArray per
 * financial area reference, time level, valuation level, transaction currency, display currency
 * and general ledger. It keeps only accounts held in a sub-ledger, or in a general ledger whose
 * debit/credit configuration has debit equal to credit. addRoundingErrorEntries then turns every
 * non-zero index into an update entry, so it belongs after all recording.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;

import java.util.HashMap;
import java.util.Map;

import ln.imdb.persistent.LongArray;

class RoundingErrorCalculator {
    /**
     * Filled by recordRoundingError and read by addRoundingErrorEntries. Entries are never
     * removed, so a second addRoundingErrorEntries call posts the same values again.
     */
    private final Map<RoundingErrorKey, LongArray> valuesByKey = new HashMap();

    /**
     * equals compares all six fields null-safely, and hashCode mixes the same six with factor 31.
     * Keys that differ only in general ledger therefore get separate arrays.
     */
    private static class RoundingErrorKey {
        private final DisplayCurrency displayCurrency;
        private final FinancialAreaReference<?, ?> financialAreaReference;
        /**
         * Boxed ID of the owning general ledger, compared by value through Long.equals.
         */
        private final Long generalLedgerId;
        private final TimeLevel timeLevel;
        private final TransactionCurrency transactionCurrency;
        private final ValuationLevel valuationLevel;

        private RoundingErrorKey(FinancialAreaReference<?, ?> financialAreaReference, TimeLevel timeLevel, ValuationLevel valuationLevel, TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency, Long generalLedgerId) {
            this.financialAreaReference = financialAreaReference;
            this.timeLevel = timeLevel;
            this.valuationLevel = valuationLevel;
            this.transactionCurrency = transactionCurrency;
            this.displayCurrency = displayCurrency;
            this.generalLedgerId = generalLedgerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RoundingErrorKey that = (RoundingErrorKey) o;
            if (this.financialAreaReference != null ? !this.financialAreaReference.equals(that.financialAreaReference) : that.financialAreaReference != null) {
                return false;
            }
            if (this.transactionCurrency != null ? !this.transactionCurrency.equals(that.transactionCurrency) : that.transactionCurrency != null) {
                return false;
            }
            if (this.displayCurrency != null ? !this.displayCurrency.equals(that.displayCurrency) : that.displayCurrency != null) {
                return false;
            }
            if (this.generalLedgerId != null ? !this.generalLedgerId.equals(that.generalLedgerId) : that.generalLedgerId != null) {
                return false;
            }
            if (this.timeLevel != null ? !this.timeLevel.equals(that.timeLevel) : that.timeLevel != null) {
                return false;
            }
            if (this.valuationLevel != null ? !this.valuationLevel.equals(that.valuationLevel) : that.valuationLevel != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * (31 * (31 * (31 * (this.financialAreaReference != null ? this.financialAreaReference.hashCode() : 0) + (this.timeLevel != null ? this.timeLevel.hashCode() : 0)) + (this.valuationLevel != null ? this.valuationLevel.hashCode() : 0)) + (this.transactionCurrency != null ? this.transactionCurrency.hashCode() : 0)) + (this.displayCurrency != null ? this.displayCurrency.hashCode() : 0)) + (this.generalLedgerId != null ? this.generalLedgerId.hashCode() : 0);
        }
    }

    RoundingErrorCalculator() {
    }

    void recordRoundingError(Account account, FinancialAreaReference<?, ?> financialAreaReference, TimeLevel timeLevel, ValuationLevel valuationLevel, TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency, int dayIndex, long quotedAmount) {
        FinancialPositionModel owner = account.getPositionModel();
        boolean isSubLedger = owner instanceof SubLedger;
        // Sub-ledger accounts are always kept and are attributed to their general ledger.
        // General-ledger accounts are kept only when debit equals credit. Accounts owned by
        // anything else are ignored.
        if (isSubLedger || ((owner instanceof GeneralLedger) && ((GeneralLedger) owner).getDebitCreditConfiguration().isDebitEqualsCredit())) {
            if (isSubLedger) {
                owner = ((SubLedger) owner).getGeneralLedger();
            }
            RoundingErrorKey key = new RoundingErrorKey(financialAreaReference, timeLevel, valuationLevel, transactionCurrency, displayCurrency, owner.getObjectID());
            // The array is created on first use of a key, so repeated calls for the same key feed
            // one array.
            LongArray longArray = this.valuesByKey.computeIfAbsent(key, k -> {
                return new LongArray();
            });
            longArray.addEntry(quotedAmount, dayIndex);
        }
    }

    void addRoundingErrorEntries(AVUpdateMap avUpdateMap) {
        // With nothing recorded, the transaction type lookup and all updates are skipped.
        if (!this.valuesByKey.isEmpty()) {
            DefaultTransactionType transactionType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
            for (Map.Entry<RoundingErrorKey, LongArray> entry : this.valuesByKey.entrySet()) {
                // Each key's values go to the consolidation reference rounding error account of
                // its general ledger, which is created if missing. They are posted under the key's
                // area, time level, valuation level and transaction currency.
                AccountValueUpdate avUpdate = avUpdateMap.getOrCreateUpdate(AccountUtil.getOrCreateConsolidationReferenceRoundingErrorAccount(entry.getKey().generalLedgerId), entry.getKey().financialAreaReference, entry.getKey().timeLevel, entry.getKey().valuationLevel, entry.getKey().transactionCurrency);
                LongArray longArray = entry.getValue();
                for (int i = longArray.getOffset(); i < longArray.getLength(); i++) {
                    long value = longArray.getValue(i);
                    // Zero indexes are skipped. Other values are posted negated under the default
                    // transaction type with no partner item and tagged as quote rounding error, so
                    // a recorded +3 becomes an entry of -3.
                    if (value != 0) {
                        avUpdate.addEntry(i, entry.getKey().displayCurrency, transactionType, null, -value, ValueSource.QUOTE_ROUNDING_ERROR);
                    }
                }
            }
        }
    }
}
