/*
 * Builds split-up correction entries for single months of an account and hands them to a
 * SplitUpFacade. Subclasses implement the two write methods. The final helper handles one month
 * index at a time: it reads the display-currency value from a value array, skips the month if that
 * value is zero and negates credits. When the requested display currency differs from the
 * transaction currency's own display currency, it also adds the second value and, if asked, a
 * conversion rate with its tooltip text. The passed builder is filled field by field, and building
 * it and adding it to the facade is the last step.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsUtil;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

abstract class SplitUpEntryCreator {

    /**
     * Called for a transaction currency whose own display currency differs from the requested one
     * and whose conversion is active. The details manager, conversion method manager and
     * year-to-date rates arrive already resolved for that currency pair and time level, so
     * implementations only read from them per month index.
     */
    abstract void writeEntryWithRates(final Account account,
                                      final TimeLevel timeLevel,
                                      final TransactionCurrency currency,
                                      final DisplayCurrency displayCurrency,
                                      final SplitUpFacade facade,
                                      MutableValueKey reusableValueKey,
                                      final Month[] requestedMonths,
                                      final int startIndex,
                                      final VariableColumnsEntryBuilder.ValueSourceType valueSourceType,
                                      CurrencyConversionDetailsManager detailsManager,
                                      CurrencyConversionMethodManager currencyConversionMethodManager,
                                      double[] yearToDateRates,
                                      SplitUpEntryParameter.Builder splitUpEntryBuilder);

    /**
     * Called when the transaction currency's own display currency is the requested display
     * currency, so no rate is involved; the value key already carries the transaction and display
     * currency.
     */
    abstract void writeEntry(final Account account,
                             final TimeLevel timeLevel,
                             final TransactionCurrency currency,
                             final DisplayCurrency displayCurrency,
                             final SplitUpFacade facade,
                             MutableValueKey reusableValueKey,
                             final Month[] requestedMonths,
                             final int startIndex,
                             final VariableColumnsEntryBuilder.ValueSourceType valueSourceType,
                             SplitUpEntryParameter.Builder splitUpEntryBuilder);

    /**
     * Writes one entry for the month at position index, which indexes the value arrays, the
     * conversion method manager and the year-to-date rates alike. Null value arrays count as zero,
     * and the managers and rate array are read only when withRates is true and both managers are
     * non-null.
     */
    protected final void createSplitUpEntryForPeriod(final Account account,
                                               final TimeLevel timelevel,
                                               final TransactionCurrency currency,
                                               final DisplayCurrency displayCurrency,
                                               final SplitUpFacade facade,
                                               final Month month,
                                               final int index,
                                               final boolean withRates,
                                               @Nullable final TechnicalValueArray displayCurrencyValue,
                                               @Nullable final TechnicalValueArray displayCurrencyOfTransactionCurrencyValue,
                                               @Nullable CurrencyConversionDetailsManager detailsManager,
                                               @Nullable CurrencyConversionMethodManager currencyConversionMethodManager,
                                               @Nullable double[] yearToDateRates,
                                               final SplitUpEntryParameter.Builder splitUpEntryBuilder) {

        // A missing array reads as 0, so with no display-currency value nothing is added and the
        // builder is left unchanged.
        long downConvertedDisplayCurrencyValue = displayCurrencyValue == null ? 0 : displayCurrencyValue.getValue(index);
        // we don't create unnecessary empty entries
        if (downConvertedDisplayCurrencyValue == 0) {
            return;
        }

        // for split-up purposes a credit must be shown negative:
        downConvertedDisplayCurrencyValue = (account.getDebitCreditType() == DebitCreditType.CREDIT) ? -downConvertedDisplayCurrencyValue : downConvertedDisplayCurrencyValue;

        // Example: a credit account with a stored value of 1500 gets -1500 here, while a debit
        // account keeps 1500.
        splitUpEntryBuilder.setDisplayCurrencyValue(downConvertedDisplayCurrencyValue);
        splitUpEntryBuilder.setMonth(month.getFirstDay().toMonth());

        // Compared by object ID: when both display currencies are the same, this call sets neither
        // the second value nor a rate, and the entry gets only the display-currency value.
        if (displayCurrency.getObjectID() != currency.getDisplayCurrency().getObjectID()) {
            // Unlike the display-currency value, a missing or zero value here does not skip the
            // entry; it is written as 0.
            long displayCurrencyOfTransactionCurrencyValueAsLong = displayCurrencyOfTransactionCurrencyValue == null ? 0 : displayCurrencyOfTransactionCurrencyValue.getValue(index);
            // for split-up purposes a credit must be shown negative:
            displayCurrencyOfTransactionCurrencyValueAsLong = (account.getDebitCreditType() == DebitCreditType.CREDIT) ? -displayCurrencyOfTransactionCurrencyValueAsLong : displayCurrencyOfTransactionCurrencyValueAsLong;
            splitUpEntryBuilder.setDisplayCurrencyOfTransactionCurrencyValue(displayCurrencyOfTransactionCurrencyValueAsLong);

            // A rate needs both managers; if either is null or withRates is false, the entry is
            // added without a rate and tooltip.
            if (withRates && currencyConversionMethodManager != null && detailsManager != null) {
                CalculationMethod calculationMethod = currencyConversionMethodManager.getCalculationMethod(index);

                double rate;
                // The year-to-date rate array is used only for an actual time level combined with
                // ACCOUNT_LEVEL_WITH_YTD_RATE; every other combination, including any non-actual
                // time level, takes the average rate for this index.
                boolean isActualTimeLevelAndCalculationMethodNotAverageRate = timelevel instanceof ActualTimeLevel && calculationMethod == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE;
                if (isActualTimeLevelAndCalculationMethodNotAverageRate) {
                    rate = CurrencyConversionDetailsUtil.getRate(yearToDateRates, index);
                } else {
                    rate = detailsManager.getAverageRate(timelevel, index, currency, displayCurrency);
                }
                splitUpEntryBuilder.setRate(rate);

                // The range runs from the financial year's first month to this month. The
                // financial-year period's start index minus index is the offset handed to
                // createMonth, so start index 2 and index 5 give an offset of -3.
                MonthRange financialYearRange = PeriodFactory.createMonthRange(
                    month.createMonth(currencyConversionMethodManager.getFinancialYearPeriod(index).getStartIndex() - index), month);
                String firstMonthName = financialYearRange.getFirstMonth().getShortName();
                String lastMonthName = financialYearRange.getLastMonth().getShortName();
                // Both tooltip texts are built for every rated entry, but only the one matching
                // the rate chosen above is set.
                UIText yearToDateDisplayText = UIText.textDE("Year-To-Date-Kurs (%1 - %2)")
                    .param("%1", (Data) Text.safeValueOf(firstMonthName))
                    .param("%2", (Data) Text.safeValueOf(lastMonthName))
                    .build();
                UIText averageRateDisplayText = UIText.textDE("Durchschnittskurs (%1)")
                    .param("%1", (Data) Text.safeValueOf(month.getLongNumericName()))
                    .build();
                splitUpEntryBuilder.setRateToolTipText((isActualTimeLevelAndCalculationMethodNotAverageRate) ? yearToDateDisplayText : averageRateDisplayText);
            }
        }
        // The entry is registered under the requested display currency's view, whether or not a
        // rate was added.
        facade.addSplitUpEntry(splitUpEntryBuilder.buildParameter(), displayCurrency.createIdentifiableView());
    }
}
