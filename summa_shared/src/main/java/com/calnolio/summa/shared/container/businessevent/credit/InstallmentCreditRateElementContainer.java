/*
 * Adds an amortization part amount to the rate element of RateElementContainer, with support for
 * defaults, copying, clearing and rebuilding for a changed currency precision. The rate paying
 * method code 2 is used both for the default and in clear.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_util.Util;

public class InstallmentCreditRateElementContainer extends RateElementContainer {

    private FormattedNumber fAmortizationPart;
    
    public static InstallmentCreditRateElementContainer getDefaultContainer(Month startMonth, int decimalDigits){
        // Passes the start month as the constructor's end-month argument, with a zero amortization
        // part.
        return new InstallmentCreditRateElementContainer(startMonth, (byte) 2, new FormattedNumber(0L, decimalDigits, true));
    }
    
    public InstallmentCreditRateElementContainer(Month endMonth, byte ratePayingMethod, FormattedNumber amortizationPart) {
        super(endMonth, ratePayingMethod);
        this.fAmortizationPart = amortizationPart;
    }

    public FormattedNumber getAmortizationPart() {
        return fAmortizationPart;
    }

    public boolean setAmortizationPart(FormattedNumber amortizationPart) {
         if (Util.equals(fAmortizationPart, amortizationPart)) {
            return false;
        }
        this.fAmortizationPart = amortizationPart;
        return true;
    }

    @Override
    public RateElementContainer createCopy() {
        // Clones the amortization part, which must not be null.
        return new InstallmentCreditRateElementContainer(getEndMonth(), getRatePayingMethod(), fAmortizationPart.createClone(fAmortizationPart.longValue()));
    }
    
    @Override
    public void transactionCurrencyDecimalDigitsChanged(double exchangeRate, TransactionCurrencyTreeDataNode transactionCurrency){
        // Keeps the same long value and show-zero flag under the new decimal digit count;
        // exchangeRate is unused.
        setAmortizationPart(fAmortizationPart == null ? null : new FormattedNumber(fAmortizationPart.longValue(), transactionCurrency.getDecimalDigits(), fAmortizationPart.isShowZero()));
    }
    
    @Override
    public void clear(Month start, int decimalDigits){
        super.clear(start, (byte) 2);
        this.fAmortizationPart = new FormattedNumber(0L, decimalDigits, true);
    }
}
