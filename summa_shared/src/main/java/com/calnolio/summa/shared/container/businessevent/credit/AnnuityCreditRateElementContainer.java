/*
 * Holds the annuity settings of a credit rate element: the annuity amount as a FormattedNumber and
 * a flag for whether it contains amortization. RateElementContainer keeps the end month and rate
 * paying method on top of these. The setters report whether a value changed, the currency hook
 * rebuilds the annuity for a new digit count, and createCopy and clear produce fresh or reset
 * state.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_util.Util;

public class AnnuityCreditRateElementContainer extends RateElementContainer {

    private FormattedNumber annuity;
    private boolean containsAmortization;


    public static AnnuityCreditRateElementContainer getDefaultContainer(Month initialMonth, int digitCount) {
        // The default is a zero annuity that is shown as zero, uses the given digit count and
        // includes amortization; the byte 2 passed as rate paying method is the same value that
        // clear passes.
        return new AnnuityCreditRateElementContainer(initialMonth, (byte) 2, new FormattedNumber(0L, digitCount, true), true);
    }


    public AnnuityCreditRateElementContainer(Month endMonth, byte ratePayingMethod, FormattedNumber annuity, boolean containsAmortization) {
        super(endMonth, ratePayingMethod);
        this.annuity = annuity;
        this.containsAmortization = containsAmortization;
    }


    public FormattedNumber getAnnuity() {
        return annuity;
    }

    public boolean setAnnuity(FormattedNumber annuity) {
        // Returns false without assigning when the values are equal per Util.equals, so callers
        // can skip their change handling.
        if (Util.equals(this.annuity, annuity)) {
            // nothing to do, return
            return false;
        }

        this.annuity = annuity;
        return true;
    }

    @Override
    public void transactionCurrencyDecimalDigitsChanged(double oldDecDigits, TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode) {
        // transform the annuity according to new decimal digits
        final int newDecDigits = transactionCurrencyTreeDataNode.getDecimalDigits();
        // Keeps the raw long value and the showZero flag and changes only the digit count; a null
        // annuity stays null.
        setAnnuity(
                annuity == null
                        ? null
                        : new FormattedNumber(annuity.longValue(), newDecDigits, annuity.isShowZero())
        );
    }

    public boolean isContainsAmortization() {
        return containsAmortization;
    }

    public boolean setContainsAmortization(boolean containsAmortization) {
        if (this.containsAmortization == containsAmortization) {
            // nothing to do, return false
            return false;
        }

        this.containsAmortization = containsAmortization;
        return true;
    }

    @Override
    public RateElementContainer createCopy() {
        // Clones the annuity so the copy does not share it with this instance; this step expects a
        // non-null annuity.
        return new AnnuityCreditRateElementContainer(
                getEndMonth(),
                getRatePayingMethod(),
                annuity.createClone(annuity.longValue()),
                containsAmortization
        );
    }

    @Override
    public void clear(Month initialMonth, int digitCount) {
        super.clear(initialMonth, (byte) 2);
        annuity = new FormattedNumber(0L, digitCount, true);
        containsAmortization = true;
    }
}
