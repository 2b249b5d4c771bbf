/*
 * Holds the fees of a credit business event: a list of DateAmountPercentElement entries plus two
 * flags. An instance is built from a FeesDataContainer or from an LNElement. It is converted back
 * by toContainer or by getLNXMLElement, which writes FeeElement children that readXml reads again.
 * getDailyValues narrows the fee entries down to a single month for the credit calculation.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationData;
import com.calnolio.summa.shared.container.businessevent.credit.DateAmountPercentElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.FeesDataContainer;

import java.util.List;

import ln.base_data.time.point.Date;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class FeesData extends DefaultPersistentObject
    implements DefaultObjectGraphMember {

    /**
     * Holds entries in the order they were copied or read. getDailyValues passes matching entries
     * to DailyValues in that same order.
     */
    private PersistentList<DateAmountPercentElement> feeElements;
    private boolean addFeesToRemainingDebt;
    /**
     * Defaults to true in both constructors and when the XML attribute is absent, unlike the false
     * default CommitmentInterestData uses for its flag of the same name.
     */
    private boolean showInterestCostsInEveryMonth;

    public FeesData(@NotNull FeesDataContainer feesDataContainer) {
        setFeeElements(new PersistentArrayList());
        setShowInterestCostsInEveryMonth(true);

        setAddFeesToRemainingDebt(feesDataContainer.isAddFeesToRemainingDebt());
        setShowInterestCostsInEveryMonth(feesDataContainer.getShowInterestCostsInEveryMonth());

        //Read elements
        for (DateAmountPercentElementContainer feeElement : (List<DateAmountPercentElementContainer>) (List) feesDataContainer.getFeeElements()) {
            getFeeElements().add(new DateAmountPercentElement(feeElement));
        }
    }

    public FeesData(@NotNull LNElement feesDataXML) {
        setFeeElements(new PersistentArrayList());
        setShowInterestCostsInEveryMonth(true);

        readXml(feesDataXML);
    }

    /**
     * Converts each fee date with LisaTimeUtil.dateToLisaDay and checks it against month, adding
     * matching dates and amounts to a fresh DailyValues. For the month of May with fees on May 3
     * and June 1, only the May 3 amount is added. When no fee matches, the result is empty.
     */
    CreditBECalculationData.DailyValues getDailyValues(@NotNull Month month) {
        CreditBECalculationData.DailyValues dailyValues = new CreditBECalculationData.DailyValues();
        for (DateAmountPercentElement feeElement : getFeeElements()) {
            Date day = feeElement.getDay();
            boolean inMonth;
            try {
                inMonth = month.contains(LisaTimeUtil.dateToLisaDay(day));
            } catch (IllegalStateException ex) {
                throw wrapException(ex);
            }
            if (inMonth) {
                dailyValues.addValue(day, feeElement.getAmount());
            }
        }
        return dailyValues;
    }

    private PersistentList<DateAmountPercentElement> getFeeElements() {
        return feeElements;
    }

    private void setFeeElements(PersistentList<DateAmountPercentElement> feeElements) {
        this.feeElements = feeElements;
    }

    boolean isAddFeesToRemainingDebt() {
        return addFeesToRemainingDebt;
    }

    private void setAddFeesToRemainingDebt(boolean addFeesToRemainingDebt) {
        this.addFeesToRemainingDebt = addFeesToRemainingDebt;
    }

    boolean isShowInterestCostsInEveryMonth() {
        return showInterestCostsInEveryMonth;
    }

    private void setShowInterestCostsInEveryMonth(boolean showInterestCostsInEveryMonth) {
        this.showInterestCostsInEveryMonth = showInterestCostsInEveryMonth;
    }

    /**
     * decimals is passed through to each fee element's container, so every fee amount is formatted
     * with the same scale.
     */
    FeesDataContainer toContainer(int decimals) {
        FeesDataContainer feesDataContainer = new FeesDataContainer(isAddFeesToRemainingDebt(), isShowInterestCostsInEveryMonth());
        for (DateAmountPercentElement element : getFeeElements()) {
            feesDataContainer.addFeeElement(element.toContainer(decimals));
        }
        return feesDataContainer;
    }

    /**
     * addFeesToRemainingDebt falls back to false and showInterestCostsInEveryMonth to true when
     * missing. The fee list is then cleared and refilled from FeeElement children in document
     * order.
     */
    private void readXml(LNElement feesDataXML) {
        setAddFeesToRemainingDebt(XMLUtil.getBoolean(feesDataXML, "addFeesToRemainingDebt", false));

        setShowInterestCostsInEveryMonth(XMLUtil.getBoolean(feesDataXML, "showInterestCostsInEveryMonth", true));

        //Read elements
        getFeeElements().clear();
        for (LNElement element : (List<LNElement>) (List) feesDataXML.getChildren("FeeElement")) {
            DateAmountPercentElement dateAmountPercentElement = new DateAmountPercentElement(element);
            getFeeElements().add(dateAmountPercentElement);
        }
    }

    /**
     * Uses FeeElement as the child tag, the name readXml expects, so the output can be fed back to
     * the LNElement constructor.
     */
    @SuppressWarnings("unchecked")
    public LNElement getLNXMLElement(String elementName) {
        LNElement feesDataXML = new LNElement(elementName);
        feesDataXML.setAttribute("addFeesToRemainingDebt", XMLUtil.toString(isAddFeesToRemainingDebt()));
        feesDataXML.setAttribute("showInterestCostsInEveryMonth", XMLUtil.toString(isShowInterestCostsInEveryMonth()));

        for (DateAmountPercentElement feeElement : getFeeElements()) {
            feesDataXML.addChild(feeElement.toLNElement("FeeElement"));
        }
        return feesDataXML;
    }

    // returns the given exception unchanged so that callers can rethrow it
    private static IllegalStateException wrapException(IllegalStateException ex) {
        return ex;
    }
}
