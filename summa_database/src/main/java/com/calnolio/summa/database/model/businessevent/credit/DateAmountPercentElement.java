/*
 * Persistent pairing of a date and an amount held as a long, used as one entry in lists such as
 * the fee elements of FeesData. It is built from a DateAmountPercentElementContainer or from an
 * LNElement. It is converted back by toContainer, which takes the decimals used to format the
 * amount, or by toLNElement.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.DateAmountPercentElementContainer;

import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
    @SuppressWarnings("unused")
    public class DateAmountPercentElement extends DefaultPersistentObject
                                          implements DefaultObjectGraphMember {

    private @NotNull Date day;
    /**
     * Raw amount without a scale. The decimals are given later to toContainer.
     */
    private long amount;

    public DateAmountPercentElement(@NotNull DateAmountPercentElementContainer dateAmountPercentElementContainer) {
        setDay(Date.NIL);
        setDay(dateAmountPercentElementContainer.getDay());
        setAmount(dateAmountPercentElementContainer.getAmount().longValue());
    }

    public DateAmountPercentElement(@NotNull LNElement dateAmountPercentElement) {
        setDay(Date.NIL);
        readXml(dateAmountPercentElement);
    }

    @NotNull Date getDay() {
        return day;
    }

    private void setDay(@NotNull Date day) {
        this.day = day;
    }

    long getAmount() {
        return amount;
    }

    private void setAmount(long amount) {
        this.amount = amount;
    }

    DateAmountPercentElementContainer toContainer(int decimals) {
        return new DateAmountPercentElementContainer(getDay(),
                                                     new FormattedNumber(getAmount(),
                                                                         decimals,
                                                                         true));
    }

    /**
     * A legacy integer day attribute takes precedence over the encoded date attribute. Only
     * IllegalStateException is caught around the date step, and it is rethrown unchanged. The
     * amount is read only after the date has been set.
     */
    private void readXml(@NotNull LNElement dateAmountPercentElement) {
        try {
            Date day = null;
            if (XMLUtil.containsAttribute(dateAmountPercentElement, "day")) { // legacy
                int lisaDay = XMLUtil.getInteger(dateAmountPercentElement, "day");
                day = LisaTimeLegacyUtil.decodeDayToDate(lisaDay);
            } else {
                day = (Date) Encodings.decodeFromXML(XMLUtil.getString(dateAmountPercentElement, "date"));
            }
            setDay(day);
        } catch (IllegalStateException ex) {
            throw wrapException(ex);
        }
        setAmount(XMLUtil.getLong(dateAmountPercentElement, "amount"));
    }

    /**
     * Writes only the current date attribute, never the legacy day, so XML read in the legacy form
     * is saved in the current one.
     */
    LNElement toLNElement(String elementName) {
        LNElement dateAmountPercentElementXML = new LNElement(elementName);
        dateAmountPercentElementXML.setAttribute("date", Encodings.encodeToXML(getDay()));
        dateAmountPercentElementXML.setAttribute("amount", XMLUtil.toString(getAmount()));
        return dateAmountPercentElementXML;
    }

    // returns the given exception unchanged so that callers can rethrow it
    private static IllegalStateException wrapException(IllegalStateException ex) {
        return ex;
    }
}
