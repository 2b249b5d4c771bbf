package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.Map;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;

import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.impl.factory.primitive.LongObjectMaps;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.NotNull;

/**
 * Sums up booked values per ledger to check whether debit equals credit. Create a new instance of this class, add all relevant values using
 * {@link #add(Account, ValuationLevelDelta, Date, long, TransactionCurrency, ProfitCenter)} and finally use {@link #getIllegalValues()} to
 * obtain all map entries whose sum is not zero.<br>
 * Only ledgers for which {@link #isDebitEqualsCredit(long)} holds are tracked; values of a {@link SubLedger} are collected on its
 * {@link GeneralLedger}.<br>
 * If date is empty ({@link Date#isNIL}) the value is not restricted to a month. Currency serves as a restriction, the profit center only for
 * {@link ValuationLevelDeltaType#DEFAULT_DELTA} if it is a {@link ConsolidationUnit}.
 */
public class BookingValidationMap
{
    // ledger OID as key -> (key -> summed value); null for ledgers that are not checked
    private MutableLongObjectMap<Map<Key, Long>> entriesByLedger = LongObjectMaps.mutable.empty();
    // avoid creating duplicate keys by reusing this key for lookup
    private final Key lookupKey = new Key();

    /**
     * Checks whether debit has to equal credit for the given position model.
     * 
     * @param ledgerOID
     *            the {@link FinancialPositionModel} to check if it is {@link GeneralLedger} or {@link SubLedger}
     * @return true in case is {@link SubLedger} or debitEqualsCredit is true for {@link GeneralLedger}, false if it is no ledger
     */
    public static boolean isDebitEqualsCredit(final long ledgerOID)
    {
        // An OID of an identifiable that is not a FinancialPositionModel fails this cast with a
        // ClassCastException.
        var positionModel = (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerOID);
        if (positionModel instanceof AbstractLedger)
        {
            var ledger = (AbstractLedger) positionModel;
            // A sub ledger is checked without looking at its general ledger's debit/credit
            // configuration.
            if (ledger instanceof SubLedger)
            {
                return true;
            }
            return ((GeneralLedger) ledger).getDebitCreditConfiguration().isDebitEqualsCredit();
        }
        // Any position model that is not a ledger is never checked.
        return false;
    }

    /**
     * Add the data to be checked to our map
     * 
     * @param account
     *            the account containing the balance. Only accounts whose ledger is checked will be considered.
     * @param valuationLevelDelta
     *            the valuation level of transaction
     * @param day
     *            the day of the transaction
     * @param value
     *            the value of the transaction
     * @param currency
     *            the currency of the transaction
     * @param profitCenter
     *            the profit center of the transaction
     */
    public void add(final Account account, final ValuationLevelDelta valuationLevelDelta, @NotNull final Date day, final long value, final TransactionCurrency currency, final ProfitCenter profitCenter)
    {
        // lookupKey is overwritten in place on every call and must never be stored in a map. A
        // stored key changed later would no longer match its own hash bucket and could not be
        // found again.
        lookupKey.valuationLevelDelta = valuationLevelDelta;
        // Any day of a month maps to the same key, so a booking on the 3rd and one on the 28th sum
        // into one entry. A NIL day gives a null month, so all undated values share one bucket.
        lookupKey.month = day.isNIL() ? null : LisaTimeLegacyUtil.dataMonthToLisaMonth((Month) Month.TYPE.convert((Data) day));
        lookupKey.currency = currency;
        // the profit center is only kept for default deltas on a consolidation unit
        lookupKey.profitCenter = valuationLevelDelta.getValuationLevelDeltaType() == ValuationLevelDeltaType.DEFAULT_DELTA && profitCenter instanceof ConsolidationUnit ? profitCenter : null;

        // get entryMap depending on accountType
        Map<Key, Long> entryMap = getEntryMap(account);

        // null covers both cases: an account type that is not checked, and a ledger without
        // debit-equals-credit.
        if (entryMap == null)
        {
            // not a checked account, nothing to do
            return;
        }

        // find existing value using the same key
        Long existingVal = entryMap.get(lookupKey);

        // add existing value if present
        long sum = existingVal != null ? existingVal + value : value;

        // Values with the same key net out. For example, +500 and then -500 on one ledger, month
        // and currency give 0, so the entry is dropped and never reported. The long addition wraps
        // silently on overflow.
        if (sum == 0)
        {
            // if value was fully compensated we do not need an entry for the key and thus remove it
            entryMap.remove(lookupKey);
        } else
        {
            // create a new entry with a new key
            entryMap.put(lookupKey.cloneKey(), sum);
        }
    }

    /**
     * Returns one Value per non-zero (ledger, key) entry, in map iteration order rather than
     * sorted. Returns an empty array if everything balanced.
     */
    public Value[] getIllegalValues()
    {
        var illegalValues = new FastList<Value>();

        // collect all remaining non-zero values with their valuation level and month
        for (var ledger2entryMap : entriesByLedger.keyValuesView())
        {
            var ledgerOID = ledger2entryMap.getOne();
            var entryMap = ledger2entryMap.getTwo();

            // ledger not checked
            if (entryMap == null)
            {
                continue;
            }

            // check all combinations of valuation level and month
            for (var entry : entryMap.entrySet())
            {
                var key = entry.getKey();
                var value = entry.getValue().longValue();
                // A month is reported as its last day, for example March as March 31. Undated sums
                // are reported as Date.NIL.
                illegalValues.add(new Value(ledgerOID, key.valuationLevelDelta, key.month == null ? Date.NIL : LisaTimeLegacyUtil.lisaMonthToDataMonth(key.month).getLastDayOfMonth(), value, key.currency, key.profitCenter));

            }

        }

        return illegalValues.toArray(new Value[illegalValues.size()]);
    }

    /**
     *
     * get the map entry for the given account based on the account type
     * 
     * @param account
     *            the account for which the entry should be calculated
     * @return {@code null} if the account type is not checked or its ledger is not checked, else the map of the account's ledger
     */
    private Map<Key, Long> getEntryMap(final Account account)
    {
        final AccountType accountType = account.getAccountType();
        // only accounts of unit type 11 whose value type is not 3 are checked
        if (accountType.getUnitType() == 11 && accountType.getValueType() != 3)
        {
            final var positionOID = AccountUtil.getPositionModelOID(account);
            // get ledger of numeric account
            var ledgerOID = positionOID;
            // The check runs on the account's own position model before it is mapped to the
            // general ledger. A sub ledger therefore always counts as checked, whatever its
            // general ledger is configured to do.
            var debitEqualsCredit = isDebitEqualsCredit(ledgerOID);
            if (debitEqualsCredit)
            {
                // sub ledgers are collected on their general ledger
                var ledger = (AbstractLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerOID);
                if (ledger instanceof SubLedger)
                {
                    ledger = ((SubLedger) ledger).getGeneralLedger();
                }
                // Sub ledgers are keyed by their general ledger's OID, so their values share one
                // map with the general ledger and net against each other.
                ledgerOID = ledger.getObjectID();
            }
            // get returns null both for a missing ledger and for a ledger cached as unchecked; a
            // checked booking on such a ledger (from a sub ledger) replaces the null with a map.
            if (entriesByLedger.get(ledgerOID) == null)
            {
                if (debitEqualsCredit)
                {
                    entriesByLedger.put(ledgerOID, new UnifiedMap<>());
                } else
                {
                    // A null value marks a ledger that is not checked. add returns early for it,
                    // and getIllegalValues skips it.
                    entriesByLedger.put(ledgerOID, null);
                }
            }
            return debitEqualsCredit ? entriesByLedger.get(ledgerOID) : null;
        }
        return null;
    }

    /**
     * help class used for {@link Map} lookup
     */
    private static class Key
    {
        // If you add or remove a class variable, also adjust equals!
        private ValuationLevelDelta valuationLevelDelta;
        /**
         * The fields are mutable only so that lookupKey can be refilled for each lookup.
         */
        private com.calnolio.lisa.time.Month month;
        private TransactionCurrency currency;
        private ProfitCenter profitCenter;

        public Key()
        {
        }

        public Key(final ValuationLevelDelta valuationLevelDelta, final com.calnolio.lisa.time.Month month, final TransactionCurrency currency, final ProfitCenter profitCenter)
        {
            this.valuationLevelDelta = valuationLevelDelta;
            this.month = month;
            this.currency = currency;
            this.profitCenter = profitCenter;
        }

        /**
         * The field references are copied, not the referenced objects.
         */
        public Key cloneKey()
        {
            return new Key(valuationLevelDelta, month, currency, profitCenter);
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Key key = (Key) o;

            if (!Objects.equals(currency, key.currency)) return false;
            if (!Objects.equals(month, key.month)) return false;
            if (!Objects.equals(valuationLevelDelta, key.valuationLevelDelta)) return false;
            if (!Objects.equals(profitCenter, key.profitCenter)) return false;

            return true;
        }

        /**
         * hashCode must use the same four fields as equals. A null field hashes to 0, and two null
         * fields count as equal.
         */
        @Override
        public int hashCode()
        {
            int result = 31 * (valuationLevelDelta != null ? valuationLevelDelta.hashCode() : 0) + (month != null ? month.hashCode() : 0);
            result = 31 * result + (currency != null ? currency.hashCode() : 0);
            return 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
        }
    }

    /**
     * represents the balance of a certain combination of position model, valuation level and month
     */
    public static class Value
    {
        /**
         * For values booked on a sub ledger, this is the OID of its general ledger.
         */
        private final long positionModelOID;
        private final ValuationLevelDelta valuationLevelDelta;
        @NotNull
        private final Date day;
        private final long value;
        private final TransactionCurrency transactionCurrency;
        private final ProfitCenter profitCenter;

        private Value(final long positionModelOID, final ValuationLevelDelta valuationLevelDelta, @NotNull final Date day, final long value, final TransactionCurrency transactionCurrency, final ProfitCenter profitCenter)
        {
            this.positionModelOID = positionModelOID;
            this.valuationLevelDelta = valuationLevelDelta;
            this.day = day;
            this.value = value;
            this.transactionCurrency = transactionCurrency;
            this.profitCenter = profitCenter;
        }

        /**
         * This repeats the condition add uses to keep the profit center, so the two must stay in
         * sync. For Values built here, it is true exactly when the profit center is not null.
         */
        public boolean isIndividualFinancialStatement()
        {
            return valuationLevelDelta.getValuationLevelDeltaType() == ValuationLevelDeltaType.DEFAULT_DELTA && profitCenter instanceof ConsolidationUnit;
        }

        /**
         * @return the consolidation unit for individual financial statements, otherwise {@code null}
         */
        public ProfitCenter getProfitCenter()
        {
            return profitCenter;
        }

        public long getPositionModelOID()
        {
            return positionModelOID;
        }

        /**
         * Returns the delta as its ValuationLevel supertype.
         */
        public ValuationLevel getValuationLevel()
        {
            return valuationLevelDelta;
        }

        @NotNull
        public Date getDay()
        {
            return day;
        }

        public long getValue()
        {
            return value;
        }

        public TransactionCurrency getTransactionCurrency()
        {
            return transactionCurrency;
        }
    }

}
