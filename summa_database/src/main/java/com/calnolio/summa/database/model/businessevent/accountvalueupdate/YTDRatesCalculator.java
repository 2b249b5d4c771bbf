/*
 * Provides the base for calculators that gather per-index amounts for one account, profit center,
 * time level, valuation level and transaction currency. Amounts go into entries keyed by display
 * currency, partner, transaction type and financial year period. Subclasses decide how values are
 * added, how a new entry is populated and how entries become updates; getOrCreateEntry runs
 * populateEntry exactly once per key, before first use. ValueEntry clips incoming arrays to its
 * period, and CalculatorKey identifies one calculator in a map.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.cache.cache_content.value.data.ImmutableOffsetLongArray;

import java.util.HashMap;
import java.util.Map;

import ln.imdb.persistent.LongArray;

import org.jetbrains.annotations.NotNull;

public abstract class YTDRatesCalculator {
    private final Account account;
    private final ProfitCenter profitCenter;
    private final TimeLevel timeLevel;
    private final ValuationLevel valuationLevel;
    /**
     * When true, amounts at successive indexes are summed into running totals by subclasses; when
     * false, each index stands on its own.
     */
    private final boolean accumulative;
    private final TransactionCurrency transactionCurrency;
    private final CurrencyConversionDetailsManager detailsManager;
    /**
     * Working set for one calculator, filled through getOrCreateEntry and read by subclasses when
     * applying.
     */
    private final Map<ValueKey, ValueEntry> entries;

    YTDRatesCalculator(@NotNull Account account, @NotNull ProfitCenter profitCenter,
                       @NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel, boolean accumulative,
                       @NotNull TransactionCurrency transactionCurrency, @NotNull CurrencyConversionDetailsManager detailsManager) {
        this.entries = new HashMap<>();
        this.account = account;
        this.profitCenter = profitCenter;
        this.timeLevel = timeLevel;
        this.valuationLevel = valuationLevel;
        this.accumulative = accumulative;
        this.transactionCurrency = transactionCurrency;
        this.detailsManager = detailsManager;
    }

    Account getAccount() {
        return account;
    }

    ProfitCenter getProfitCenter() {
        return profitCenter;
    }

    TimeLevel getTimeLevel() {
        return timeLevel;
    }

    ValuationLevel getValuationLevel() {
        return valuationLevel;
    }

    boolean isAccumulative() {
        return accumulative;
    }

    TransactionCurrency getTransactionCurrency2() {
        return transactionCurrency;
    }

    CurrencyConversionDetailsManager getDetailsManager() {
        return detailsManager;
    }

    Map<ValueKey, ValueEntry> getEntries() {
        return entries;
    }

    /**
     * Creates and populates an entry only on first access, with its period taken from the key.
     * populateEntry runs before the entry is put into the map, so it cannot reach its own entry
     * through getEntries.
     */
    ValueEntry getOrCreateEntry(ValueKey key) {
        ValueEntry entry = entries.get(key);
        if (entry == null) {
            entry = new ValueEntry(key.financialYearPeriod);
            populateEntry(key, entry);
            entries.put(key, entry);
        }
        return entry;
    }

    /**
     * Declared final so every value enters through addValueForMonth, always with a null month.
     */
    final void addValue(TransactionType transactionType, DisplayCurrency displayCurrency,
                        LegalEntityPartnerItem partnerItem, int index, long value) {
        addValueForMonth(transactionType, displayCurrency, partnerItem, index, value, null);
    }

    /**
     * Implementations must accept a null currentMonth, since addValue always passes null.
     */
    abstract void addValueForMonth(TransactionType transactionType, DisplayCurrency displayCurrency,
                                   LegalEntityPartnerItem partnerItem, int index, long value, Month currentMonth);

    /**
     * Turns the collected entries into entries of the given update map.
     */
    abstract void applyUpdates(AVUpdateMap updates);

    /**
     * Fills a freshly created entry with its starting values before any amounts are added to it.
     */
    abstract void populateEntry(ValueKey key, ValueEntry entry);

    /**
     * Holds a sparse array of amounts by month index; base values loaded through
     * addTechnicalValues and addBookedValues are limited to the entry's financial year period.
     */
    static class ValueEntry {
        private final CurrencyConversionMethodManager.FinancialYearPeriod period;
        private final LongArray values;

        ValueEntry(CurrencyConversionMethodManager.FinancialYearPeriod period) {
            this.values = new LongArray();
            this.period = period;
        }

        long getValue(int index) {
            return values.getValue(index);
        }

        void addEntry(int index, long value) {
            values.addEntry(value, index);
        }

        void addTechnicalValues(TechnicalValueArray values) {
            // Copies only the overlap of the array and the period, skipping zeros. Example: offset
            // 2 with array length 10 covers indexes 2 to 11; with a period of 0 to 5, start is 2
            // and end is 6, so indexes 2 to 5 are copied.
            int start = Math.max(values.getOffset(), period.getStartIndex());
            int end = Math.min(values.getOffset() + values.getArrayLength(), period.getEndIndex() + 1);
            for (int index = start; index < end; index++) {
                long value = values.getValue(index);
                if (value != 0) {
                    this.values.addEntry(value, index);
                }
            }
        }

        void addBookedValues(ImmutableOffsetLongArray values) {
            // Booked values are negated so that they are taken out of the entry. The range runs
            // from the larger of offset and period start to the smaller of getLength() and period
            // end plus one; zeros are skipped.
            int start = Math.max(values.getOffset(), period.getStartIndex());
            int end = Math.min(values.getLength(), period.getEndIndex() + 1);
            for (int index = start; index < end; index++) {
                long value = values.getValue(index);
                if (value != 0) {
                    this.values.addEntry(-value, index);
                }
            }
        }
    }

    /**
     * Identifies one entry within a calculator. All four fields take part in equals and hashCode,
     * and a null field equals only null.
     */
    static class ValueKey {
        private final DisplayCurrency displayCurrency;
        private final LegalEntityPartnerItem partnerItem;
        private final TransactionType transactionType;
        private final CurrencyConversionMethodManager.FinancialYearPeriod financialYearPeriod;

        ValueKey(DisplayCurrency displayCurrency, LegalEntityPartnerItem partnerItem, TransactionType transactionType, CurrencyConversionMethodManager.FinancialYearPeriod financialYearPeriod) {
            this.displayCurrency = displayCurrency;
            this.partnerItem = partnerItem;
            this.transactionType = transactionType;
            this.financialYearPeriod = financialYearPeriod;
        }

        DisplayCurrency getDisplayCurrency() {
            return displayCurrency;
        }

        LegalEntityPartnerItem getPartnerItem() {
            return partnerItem;
        }

        TransactionType getTransactionType() {
            return transactionType;
        }

        CurrencyConversionMethodManager.FinancialYearPeriod getFinancialYearPeriod() {
            return financialYearPeriod;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ValueKey)) return false;

            ValueKey key = (ValueKey) o;

            if (displayCurrency != null ? !displayCurrency.equals(key.displayCurrency) : key.displayCurrency != null)
                return false;
            if (financialYearPeriod != null ? !financialYearPeriod.equals(key.financialYearPeriod) : key.financialYearPeriod != null)
                return false;
            if (partnerItem != null ? !partnerItem.equals(key.partnerItem) : key.partnerItem != null) return false;
            if (transactionType != null ? !transactionType.equals(key.transactionType) : key.transactionType != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = displayCurrency != null ? displayCurrency.hashCode() : 0;
            result = 31 * result + (partnerItem != null ? partnerItem.hashCode() : 0);
            result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
            result = 31 * result + (financialYearPeriod != null ? financialYearPeriod.hashCode() : 0);
            return result;
        }
    }

    /**
     * Identifies one calculator by its five fields. The enhancer's maps use it so updates agreeing
     * on all five share a calculator.
     */
    static class CalculatorKey {
        private final Account account;
        private final ProfitCenter profitCenter;
        private final TimeLevel timeLevel;
        private final ValuationLevel valuationLevel;
        private final TransactionCurrency transactionCurrency;

        CalculatorKey(Account account, ProfitCenter profitCenter, TimeLevel timeLevel,
                      ValuationLevel valuationLevel, TransactionCurrency transactionCurrency) {
            this.account = account;
            this.profitCenter = profitCenter;
            this.timeLevel = timeLevel;
            this.valuationLevel = valuationLevel;
            this.transactionCurrency = transactionCurrency;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CalculatorKey)) return false;

            CalculatorKey that = (CalculatorKey) o;

            if (account != null ? !account.equals(that.account) : that.account != null) return false;
            if (profitCenter != null ? !profitCenter.equals(that.profitCenter) : that.profitCenter != null)
                return false;
            if (timeLevel != null ? !timeLevel.equals(that.timeLevel) : that.timeLevel != null) return false;
            if (valuationLevel != null ? !valuationLevel.equals(that.valuationLevel) : that.valuationLevel != null)
                return false;
            return transactionCurrency != null ? transactionCurrency.equals(that.transactionCurrency) : that.transactionCurrency == null;
        }

        @Override
        public int hashCode() {
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
            result = 31 * result + (timeLevel != null ? timeLevel.hashCode() : 0);
            result = 31 * result + (valuationLevel != null ? valuationLevel.hashCode() : 0);
            result = 31 * result + (transactionCurrency != null ? transactionCurrency.hashCode() : 0);
            return result;
        }
    }
}
