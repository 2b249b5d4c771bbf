/*
 * Writes split-up entries for balance-switch values of one account, with one entry per month of
 * the given period. The value source type chooses both the booking text and the value source group
 * that is set on the shared key. Values are then read from the database for the key's holder,
 * either in one direct read or as a sum over its bottom-level children. The rate-aware path reads
 * base and transaction currency values as a pair. The plain path reads the base currency only and
 * passes that one array for both sides.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.DatabaseValueHandler;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.text.TextData;

import org.jetbrains.annotations.NotNull;

/**
 * Both entry methods change the caller's key and entry builder. After a call, the key keeps the
 * value source group and the last display currency set here.
 */
final class SaldoSwitchSplitUp extends SplitUpEntryCreator {

    @Override
    void writeEntryWithRates(
            Account account,
            TimeLevel timeLevel,
            TransactionCurrency transactionCurrency,
            DisplayCurrency baseCurrency,
            SplitUpFacade splitUp,
            MutableValueKey mutableValueKey,
            Month[] period,
            int offset,
            VariableColumnsEntryBuilder.ValueSourceType valueSourceType,
            CurrencyConversionDetailsManager currencyConversionDetailsManager,
            CurrencyConversionMethodManager currencyConversionMethodManager,
            double[] rateBase,
            SplitUpEntryParameter.Builder entryParameter) {
        // bookingTextFor runs before the key is changed, so an unsupported value source type
        // throws before the builder or the key is touched.
        entryParameter.setBookingText(bookingTextFor(valueSourceType));
        mutableValueKey.setValueSourceGroup(sourceGroupFor(valueSourceType));
        // collectValues returns with the key's display currency left on the transaction currency,
        // not the base currency.
        VariableColumnsEntryBuilder.TechnicalValueArrayPair pair
                = collectValues(baseCurrency, transactionCurrency.getDisplayCurrency(), mutableValueKey);
        // Entries are written only when the pair reports isSet. loadValues yields a value on both
        // of its branches, so both setters in collectValues run whenever it returns.
        if (pair.isSet()) {
            // The column index is the period position shifted by offset. For offset 3 and a
            // two-month period, the entries land at 3 and 4. The true flag, both arrays and the
            // rate arguments are the same for every month.
            for (int i = 0; i < period.length; i++) {
                createSplitUpEntryForPeriod(
                        account,
                        timeLevel,
                        transactionCurrency,
                        baseCurrency,
                        splitUp,
                        period[i],
                        i + offset,
                        true,
                        pair.getFirst(),
                        pair.getSecond(),
                        currencyConversionDetailsManager,
                        currencyConversionMethodManager,
                        rateBase,
                        entryParameter
                );
            }
        }

    }

    @Override
    void writeEntry(
            Account account,
            TimeLevel timeLevel,
            TransactionCurrency transactionCurrency,
            DisplayCurrency baseCurrency,
            SplitUpFacade splitUp,
            MutableValueKey mutableValueKey,
            Month[] period,
            int offset,
            VariableColumnsEntryBuilder.ValueSourceType valueSourceType,
            SplitUpEntryParameter.Builder entryParameter) {
        entryParameter.setBookingText(bookingTextFor(valueSourceType));
        mutableValueKey.setValueSourceGroup(sourceGroupFor(valueSourceType));
        // Only the base currency is read here. That single array stands in for both currency sides
        // below, and the rate managers and rate base are passed as null.
        mutableValueKey.setDisplayCurrency(baseCurrency);
        loadValues(mutableValueKey).ifPresent(values -> {
            for (int i = 0; i < period.length; i++) {
                createSplitUpEntryForPeriod(
                        account,
                        timeLevel,
                        transactionCurrency,
                        baseCurrency,
                        splitUp,
                        period[i],
                        i + offset,
                        true,
                        values,
                        values,
                        null,
                        null,
                        null,
                        entryParameter
                );
            }
        });
    }

    /**
     * Reads the same key twice: first in base currency into the pair's first slot, then in
     * transaction currency into the second. The key is left on the second currency.
     */
    private VariableColumnsEntryBuilder.TechnicalValueArrayPair collectValues(DisplayCurrency baseCurrency, DisplayCurrency transactionCurrency, MutableValueKey mvk) {
        VariableColumnsEntryBuilder.TechnicalValueArrayPair pair = new VariableColumnsEntryBuilder.TechnicalValueArrayPair();
        mvk.setDisplayCurrency(baseCurrency);
        loadValues(mvk).ifPresent(pair::setFirst);
        mvk.setDisplayCurrency(transactionCurrency);
        loadValues(mvk).ifPresent(pair::setSecond);
        return pair;
    }

    /**
     * A quoted holder that is also a financial area reference is read in one database call. Any
     * other holder is read as the sum of its bottom-level children. Both branches return a present
     * Optional.
     */
    private Optional<TechnicalValueArray> loadValues(MutableValueKey key) {
        FinancialValueHolder holder = key.getFinancialValueHolder();
        if (QuoteSupport.isQuoted(holder) && holder instanceof FinancialAreaReference) {
            return Optional.of(DatabaseValueHandler.getInstance().getValueFromDatabase(key));
        } else {
            // sum the values of all bottom-level children
            TechnicalValueArray sum = TechnicalValueArray.getEmptyArray().getMutableTechnicalValueArray();
            holder.getBottomLevelChildrenIterator().forEachRemaining(fvh -> {
                // The key is repointed at each child in turn and reset to the holder afterwards.
                key.setFinancialValueHolder(fvh);
                sum.sum(DatabaseValueHandler.getInstance().getValueFromDatabase(key));
            });
            // collectValues reuses this key for its second currency read. Without this reset, that
            // read would target only the last child instead of the holder.
            key.setFinancialValueHolder(holder);
            return Optional.of(sum);
        }
    }

    /**
     * Only the two saldo switch types are accepted here. Any other type throws
     * IllegalArgumentException.
     */
    private ValueSourceGroup sourceGroupFor(VariableColumnsEntryBuilder.ValueSourceType type) {
        switch (type) {
            case SALDO_SWITCH_ENHANCER:
                return ValueSourceGroup.SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END;
            case CONSOLIDATION_SALDO_SWITCH_ENHANCER:
                return ValueSourceGroup.CONSOLIDATION_SALDO_SWITCH_AND_CONSOLIDATION_SALDO_SWITCHED_PERIOD_END;
            default:
                throw new IllegalArgumentException("snh: Unexpected value source type " + type);
        }
    }

    /**
     * Accepts exactly the same two types as sourceGroupFor and throws the same exception for any
     * other type.
     */
    @NotNull
    private TextData bookingTextFor(VariableColumnsEntryBuilder.ValueSourceType type) {
        switch (type) {
            case SALDO_SWITCH_ENHANCER:
                return UIText.DE("Saldowechsel");
            case CONSOLIDATION_SALDO_SWITCH_ENHANCER:
                return UIText.DE("Saldowechsel auf Konzernebene");
            default:
                throw new IllegalArgumentException("snh: Unexpected value source type " + type);
        }
    }
}
