/*
 * Represents one dated amount entry: a day, defaulting to Date.NIL, and a FormattedNumber amount.
 * Entries sort by day through compareTo. They can be built from an XML element's attributes,
 * copied, reset to a zero amount on a given day, or rebuilt when the currency's decimal digits
 * change. The setters return whether the value changed.
 */
package com.calnolio.summa.shared.container.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.io.Serializable;

import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class DateAmountPercentElementContainer implements Serializable, Comparable<DateAmountPercentElementContainer> {

    @NotNull
    private Date fDay = Date.NIL;
    private FormattedNumber fAmount;

    public static DateAmountPercentElementContainer getDefaultContainer(@NotNull Date startDay, int decimalDigits){
        return new DateAmountPercentElementContainer(startDay, new FormattedNumber(0L, decimalDigits, true));
    }

    public DateAmountPercentElementContainer(@NotNull Date day, FormattedNumber amount) {
        this.fDay = day;
        this.fAmount = amount;
    }
    
    /**
     * Leaves the day at Date.NIL and initializes only the amount, to zero.
     */
    public DateAmountPercentElementContainer(int decimalDigits) {
        this.fAmount = new FormattedNumber(0L, decimalDigits, true);
    }
    
    public DateAmountPercentElementContainer(LNElement node, int decimalDigits) {
        loadFromElement(node, decimalDigits);
    }
    
    @NotNull
    public Date getDay() {
        return fDay;
    }

    public boolean setDay(Date newDate) {
        if(Util.equals(fDay, newDate)){
            return false;
        }
        fDay = newDate;
        return true;
    }

    public FormattedNumber getAmount() {
        return fAmount;
    }

    public boolean setAmount(FormattedNumber amount) {
        if (Util.equals(fAmount, amount)) {
            return false;
        }
        this.fAmount = amount;
        return true;
    }
    
    public void transactionCurrencyDecimalDigitsChanged(double exchangeRate, TransactionCurrencyTreeDataNode transactionCurrency){
        // Keeps the same long value and the old show-zero flag, re-wrapped with the new decimal
        // digit count. exchangeRate is not used, and a null amount stays null.
        setAmount(fAmount == null ? null : new FormattedNumber(fAmount.longValue(), transactionCurrency.getDecimalDigits(), fAmount.isShowZero()));
    }
    
    @Override
    public int compareTo(@NotNull DateAmountPercentElementContainer o) {
        // Ordering looks at the day only, so two entries on the same day compare as 0 whatever
        // their amounts.
        return getDay().compareTo(o.getDay());
    }

    public DateAmountPercentElementContainer createCopy() {
        // The amount is cloned while the Date reference is reused, and a null amount makes this
        // throw.
        return new DateAmountPercentElementContainer(fDay, fAmount.createClone(fAmount.longValue()));
    }

    public void clear(Date startDate, int decimalDigits) {
        fDay = startDate;
        fAmount = new FormattedNumber(0L, decimalDigits, true);
        
    }

    private void loadFromElement(LNElement node, int decimalDigits) {
        // An integer "day" attribute takes precedence over an encoded "date" string; with neither,
        // the day falls back to Date.NIL.
        if(XMLUtil.containsAttribute(node, "day")){
            fDay = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(node, "day"));
        } else if (XMLUtil.containsAttribute(node, "date")){
            fDay = (Date) Encodings.decodeFromXML(XMLUtil.getString(node, "date"));
        } else {
            fDay = Date.NIL;
        }
        // Without an "amount" attribute the amount keeps its previous value, which is null when
        // called from the XML constructor.
        if(XMLUtil.containsAttribute(node, "amount")){
            fAmount = new FormattedNumber(XMLUtil.getLong(node, "amount"), decimalDigits, true);
        }
    }
    
  
    
}
