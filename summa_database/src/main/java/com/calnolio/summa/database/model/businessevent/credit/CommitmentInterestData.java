/*
 * Holds the commitment-interest settings of a credit business event: a start and end date, several
 * flags, a base amount kept as a long, and an ordered list of InterestRateAndPaymentElement
 * entries. An instance is built either from a CommitmentInterestDataContainer or from an
 * LNElement. It is turned back into a container by toContainer or into XML by toLNElement, which
 * writes the same attribute and child names that readXml reads. findContainerForMonth picks the
 * interest element covering a given month by walking the list in its stored order.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.container.businessevent.credit.CommitmentInterestDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;

import java.util.List;

import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class CommitmentInterestData extends DefaultPersistentObject
                                    implements DefaultObjectGraphMember {

    /**
     * Kept in insertion order. findContainerForMonth depends on that order because it returns the
     * first element whose end month is not before the requested month.
     */
    private PersistentList<InterestRateAndPaymentElement> interestPaymentElements;
    private @NotNull Date startDay;
    private @NotNull Date endDay;
    private boolean untilDayBeforeBorrowing;

    /**
     * Stored as a raw long with no scale. The number of decimals is supplied later by the caller
     * of toContainer, which wraps the value in a FormattedNumber.
     */
    private long valueCalculationBaseAmount;

    private boolean startingCreditAmount;

    private boolean showInterestCostsInEveryMonth;

    /**
     * Copies every field and every interest element from the container. Each element is wrapped in
     * a new InterestRateAndPaymentElement, so the persistent list holds its own entries, in the
     * container's order.
     */
    public CommitmentInterestData(@NotNull CommitmentInterestDataContainer commitmentInterestDataContainer) {
        interestPaymentElements = new PersistentArrayList();
        setStartDay(Date.NIL);
        setEndDay(Date.NIL);
        setStartDay(commitmentInterestDataContainer.getStartDay());
        setEndDay(commitmentInterestDataContainer.getEndDay());
        setUntilDayBeforeBorrowing(commitmentInterestDataContainer.isUntilDayBeforeBorrowing());
        setValueCalculationBaseAmount(commitmentInterestDataContainer.getValueCalculationBaseAmount().longValue());
        setStartingCreditAmount(commitmentInterestDataContainer.isStartingCreditAmount());
        setShowInterestCostsInEveryMonth(commitmentInterestDataContainer.isShowInterestCostsInEveryMonth());
        for (InterestRateAndPaymentElementContainer interestRateAndPaymentElementContainer : (List<InterestRateAndPaymentElementContainer>) (List) commitmentInterestDataContainer.getInterestPaymentElements()) {
            getInterestPaymentElements().add(new InterestRateAndPaymentElement(interestRateAndPaymentElementContainer));
        }
    }

    /**
     * Starts from an empty element list and NIL dates, then lets readXml fill every field. An
     * IllegalArgumentException raised while decoding a date propagates out of this constructor.
     */
    public CommitmentInterestData(@NotNull LNElement paymentElementsXML) {
        interestPaymentElements = new PersistentArrayList();
        setStartDay(Date.NIL);
        setEndDay(Date.NIL);
        readXml(paymentElementsXML);
    }

    @NotNull Date getStartDay() {
        return startDay;
    }

    private void setStartDay(@NotNull Date startDay) {
        this.startDay = startDay;
    }

    @NotNull Date getEndDay() {
        return endDay;
    }

    private void setEndDay(@NotNull Date endDay) {
        this.endDay = endDay;
    }

    private boolean isUntilDayBeforeBorrowing() {
        return untilDayBeforeBorrowing;
    }

    private void setUntilDayBeforeBorrowing(boolean untilDayBeforeBorrowing) {
        this.untilDayBeforeBorrowing = untilDayBeforeBorrowing;
    }

    public long getValueCalculationBaseAmount() {
        return valueCalculationBaseAmount;
    }

    private void setValueCalculationBaseAmount(long valueCalculationBaseAmount) {
        this.valueCalculationBaseAmount = valueCalculationBaseAmount;
    }

    private boolean isStartingCreditAmount() {
        return startingCreditAmount;
    }

    private void setStartingCreditAmount(boolean startingCreditAmount) {
        this.startingCreditAmount = startingCreditAmount;
    }

    public boolean isShowInterestCostsInEveryMonth() {
        return showInterestCostsInEveryMonth;
    }

    private void setShowInterestCostsInEveryMonth(boolean showInterestCostsInEveryMonth) {
        this.showInterestCostsInEveryMonth = showInterestCostsInEveryMonth;
    }

    private PersistentList<InterestRateAndPaymentElement> getInterestPaymentElements() {
        return interestPaymentElements;
    }

    /**
     * Walks the elements in list order and returns the container of the first one whose end month
     * minus the given month is not negative. With elements ending in March and June, in that
     * order, a query for April skips March and yields June, while July matches nothing. When
     * nothing matches, including when the list is empty, an IllegalArgumentException naming the
     * month is thrown.
     */
    InterestRateAndPaymentElementContainer findContainerForMonth(@NotNull Month month) {
        for (InterestRateAndPaymentElement paymentElement : getInterestPaymentElements()) {
            Month elementMonth = MonthFactory.createMonth(paymentElement.getEndMonth());
            try {
                if (elementMonth.subtract(month) >= 0) {
                    return paymentElement.toContainer();
                }
            } catch (IllegalArgumentException ex) {
                throw wrapException(ex);
            }
        }

        throw new IllegalArgumentException("No Container found for: " + month);
    }

    /**
     * decimals only affects the base amount's FormattedNumber. Interest elements are converted
     * with their own toContainer and appended in list order.
     */
    CommitmentInterestDataContainer toContainer(int decimals) {
        CommitmentInterestDataContainer container = new CommitmentInterestDataContainer(getStartDay(),
                                                                                        getEndDay(),
                                                                                        isUntilDayBeforeBorrowing(),
                                                                                        new FormattedNumber(getValueCalculationBaseAmount(),
                                                                                                            decimals,
                                                                                                            true),
                                                                                        isStartingCreditAmount(),
                                                                                        isShowInterestCostsInEveryMonth());
        for (InterestRateAndPaymentElement element : getInterestPaymentElements()) {
            container.addInterestRateAndPaymentElementContainer(element.toContainer());
        }
        return container;
    }

    /**
     * Each date is read from its legacy integer attribute when that attribute is present, which
     * takes precedence over the encoded date attribute. Missing boolean attributes default to
     * false, while valueCalculationBaseAmount is read with no default.
     */
    private void readXml(@NotNull LNElement paymentElementsXML) {
        // Read dates (legacy)
        try {
            Date startDate = null;
            // A legacy day number is converted through LisaTimeLegacyUtil. Otherwise the date is
            // decoded from its encoded string form.
            if (XMLUtil.containsAttribute(paymentElementsXML, "startDay")) { // legacy
                startDate = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(paymentElementsXML, "startDay"));
            } else {
                startDate = (Date) Encodings.decodeFromXML(XMLUtil.getString(paymentElementsXML, "startDate"));
            }
            setStartDay(startDate);
        } catch (IllegalArgumentException ex) {
            throw wrapException(ex);
        }

        try {
            Date endDate = null;
            if (XMLUtil.containsAttribute(paymentElementsXML, "endDay")) { // legacy
                endDate = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(paymentElementsXML, "endDay"));
            } else {
                endDate = (Date) Encodings.decodeFromXML(XMLUtil.getString(paymentElementsXML, "endDate"));
            }
            setEndDay(endDate);
        } catch (IllegalArgumentException ex) {
            throw wrapException(ex);
        }

        setUntilDayBeforeBorrowing(XMLUtil.getBoolean(paymentElementsXML,
                                                      "untilDayBeforeBorrowing",
                                                      false));

        setValueCalculationBaseAmount(XMLUtil.getLong(paymentElementsXML, "valueCalculationBaseAmount"));

        setStartingCreditAmount(XMLUtil.getBoolean(paymentElementsXML, "startingCreditAmount", false));

        setShowInterestCostsInEveryMonth(XMLUtil.getBoolean(paymentElementsXML, "showInterestCostsInEveryMonth", false));

        //Read elements
        getInterestPaymentElements().clear();
        // Only children named InterestRateAndPaymentElement are read, in document order, into the
        // list that was just emptied, so re-reading replaces the entries rather than appending to
        // them.
        for (LNElement element : (List<LNElement>) (List) paymentElementsXML.getChildren("InterestRateAndPaymentElement")) {
            InterestRateAndPaymentElement interestRateAndPaymentElement = new InterestRateAndPaymentElement(element);
            getInterestPaymentElements().add(interestRateAndPaymentElement);
        }
    }

    /**
     * Always writes startDate and endDate, never the legacy startDay and endDay, so an object read
     * from legacy XML is saved in the current form. Child tags use the same name readXml looks
     * for, so the result can be passed back to the LNElement constructor.
     */
    @SuppressWarnings("unchecked")
    LNElement toLNElement(String elementName) {
        LNElement paymentElementsXML = new LNElement(elementName);
        paymentElementsXML.setAttribute("startDate", Encodings.encodeToXML(getStartDay()));
        paymentElementsXML.setAttribute("endDate", Encodings.encodeToXML(getEndDay()));
        paymentElementsXML.setAttribute("untilDayBeforeBorrowing", XMLUtil.toString(isUntilDayBeforeBorrowing()));
        paymentElementsXML.setAttribute("valueCalculationBaseAmount", XMLUtil.toString(getValueCalculationBaseAmount()));
        paymentElementsXML.setAttribute("startingCreditAmount", XMLUtil.toString(isStartingCreditAmount()));
        paymentElementsXML.setAttribute("showInterestCostsInEveryMonth", XMLUtil.toString(isShowInterestCostsInEveryMonth()));
        for (InterestRateAndPaymentElement interestRateAndPaymentElement : getInterestPaymentElements()) {
            paymentElementsXML.addChild(interestRateAndPaymentElement.toXml("InterestRateAndPaymentElement"));
        }

        return paymentElementsXML;
    }

    // returns the given exception unchanged so that callers can rethrow it
    private static IllegalArgumentException wrapException(IllegalArgumentException ex) {
        return ex;
    }
}
