/*
 * Static helpers for currency conversion: resolving the active conversion of a financial area,
 * scaling a period sum into a rounded display value, and picking one period's rate out of a rate
 * array. For the display value, a begin value of 1.5 and a period sum of 200 with 2 comma places
 * and 3 display comma places give 1.5 × 200 × 10 = 3000, which is then rounded by MathUtil.round.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails;

import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

public final class CurrencyConversionDetailsUtil {

    /**
     * Throwing here also stops reflective instantiation of this holder of static methods.
     */
    private CurrencyConversionDetailsUtil() {
        throw new AssertionError("I'm not meant to be instantiated!!!");
    }

    static CurrencyConversion findConversion(TransactionCurrency transactionCurrency,
                                             DisplayCurrency displayCurrency, FinancialArea area) {
        CurrencyConversion result =
                area.getCurrencySupport().getActiveCurrencyConversion(transactionCurrency, displayCurrency);
        if (result == null) {
            throw new IllegalStateException("snh: unable to find matching currency conversion for"
                    + " transactionCurrency= " + transactionCurrency.getNameAsString() + " displayCurrency= "
                    + displayCurrency.getNameAsString() + " financialArea= " + area.getNameAsString());
        }
        return result;
    }

    /**
     * Calculates the rounded display value, scaled by the difference of the comma places.
     *
     * @return rounded display value
     */
    public static long calculateDisplayValue(double beginDisplayValue, long periodSum, int periodSumCommaPlaces,
                                             int displayValueCommaPlaces) {
        //noinspection MagicNumber
        return MathUtil
                .round(beginDisplayValue * periodSum * Math.pow(10., displayValueCommaPlaces - periodSumCommaPlaces));
    }

    /**
     * For rates [1.1, 1.2, 1.3], period 1 gives 1.2 and period 5 gives 1.3. A negative periodID
     * reaches the array access and throws ArrayIndexOutOfBoundsException.
     */
    public static double getRate(double[] conversionFactors, int periodID) {
        if (conversionFactors.length == 0) {
            // no rates: identity conversion
            return 1;
        }
        if (periodID >= conversionFactors.length) {
            // beyond the last period the last rate is used
            return conversionFactors[conversionFactors.length - 1];
        }
        return conversionFactors[periodID];
    }

}
