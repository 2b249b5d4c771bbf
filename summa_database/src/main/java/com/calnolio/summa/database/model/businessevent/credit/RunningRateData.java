/*
 * Stores the running-rate schedule of a credit: an ordered list of rate periods, an ordered list
 * of interest periods, and four settings. It is built from a RunningRateDataContainer or from XML;
 * both paths first install empty persistent lists and then append elements in input order. The
 * persistence layer restores instances through the log and snapshot constructors. Lookups by month
 * scan a list in stored order and take the first element whose end month is not before the given
 * month, so results depend on that order. findStartMonth derives where a rate period begins from
 * its predecessor. All values pass through the current transaction's change manager.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.summa.shared.container.businessevent.credit.AnnuityCreditRateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InstallmentCreditRateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;

import ln.base_data.Data;
import ln.base_data.time.point.Date;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class RunningRateData extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Rate periods in the order they were added; getRateContainer, findStartMonth and toXml all
     * rely on this order.
     */
    private PersistentList<RateElement> rateElements;
    /**
     * Interest periods scanned in order by getInterestRate.
     */
    private PersistentList<InterestElement> interestElements;
    private int amortizationValidation;
    private byte valueCalculationBase;
    private boolean showInterestCostsInEveryMonth;
    private boolean addInterestsToRemainingDebt;

    public RunningRateData(RunningRateDataContainer container) {
        super();

        // The two lists must be installed before the loops below, which append to whatever
        // readRateElements and readInterestElements return.
        writeRateElements(new PersistentArrayList<RateElement>());
        writeInterestElements(new PersistentArrayList<InterestElement>());
        // Defaults written before the container values are applied.
        writeAmortizationValidation(1);
        writeValueCalculationBase(RunningRateDataContainer.VALUE_CALCULATION_DAILY);

        writeAmortizationValidation(container.getAmortizationValidation());
        writeValueCalculationBase(container.getValueCalculationBase());
        writeShowInterestCostsInEveryMonth(container.isShowInterestCostsInEveryMonth());
        writeAddInterestsToRemainingDebt(container.isAddInterestToRemainingDebt());

        // Picks the persistent subclass matching the container's runtime type; any other
        // RateElementContainer type throws IllegalArgumentException. Elements keep the container's
        // order.
        for (RateElementContainer rateElementContainer : container.getRateElements()) {
            RateElement rateElement;

            if (rateElementContainer instanceof AnnuityCreditRateElementContainer) {
                rateElement = new AnnuityCreditRateElement((AnnuityCreditRateElementContainer) rateElementContainer);
            } else if (rateElementContainer instanceof InstallmentCreditRateElementContainer) {
                rateElement = new InstallmentCreditRateElement((InstallmentCreditRateElementContainer) rateElementContainer);
            } else {
                throw new IllegalArgumentException("snh");
            }

            readRateElements().add(rateElement);
        }

        for (InterestElementContainer interestElementContainer : container.getInterestElements()) {
            readInterestElements().add(new InterestElement(interestElementContainer));
        }
    }

    /**
     * Installs the same empty lists and defaults as the container constructor, so loadFromXml can
     * append children to existing lists.
     */
    public RunningRateData(LNElement xmlElement) {
        super();

        writeRateElements(new PersistentArrayList<RateElement>());
        writeInterestElements(new PersistentArrayList<InterestElement>());
        writeAmortizationValidation(1);
        writeValueCalculationBase(RunningRateDataContainer.VALUE_CALCULATION_DAILY);

        loadFromXml(xmlElement);
    }

    /**
     * Persistence-layer constructor: it writes no field itself and leaves the values to the
     * persistence layer.
     */
    public RunningRateData(LogConstructorElement element) {
        super(element);
    }

    public RunningRateData(InstanceConstructorElement element) {
        super(element);
    }

    byte getValueCalculationBase() {
        return readValueCalculationBase();
    }

    boolean isAddInterestToRemainingDebt() {
        return readAddInterestsToRemainingDebt();
    }

    boolean isShowInterestCostsInEveryMonth() {
        return readShowInterestCostsInEveryMonth();
    }

    int getAmortizationValidation() {
        return readAmortizationValidation();
    }

    /**
     * Returns the first rate element, in list order, for which
     * endMonth.subtract(currentContractMonth) is zero or more; later elements are not checked. If
     * no element qualifies, it throws IllegalArgumentException naming the month. numberOfPaidRates
     * is passed to the element's toContainer.
     */
    RateElementContainer getRateContainer(Month currentContractMonth, int numberOfPaidRates) {
        for (RateElement rateElement : readRateElements()) {
            Month endMonth = MonthFactory.createMonth(rateElement.getEndMonth());

            if (endMonth.subtract(currentContractMonth) >= 0) {
                return rateElement.toContainer(numberOfPaidRates);
            }
        }

        throw new IllegalArgumentException("No Container found for: " + currentContractMonth);
    }

    /**
     * Finds the first rate element whose end month equals endMonth. For the first element, the
     * start is the month of the contract start date. For any later element, the start is derived
     * from the previous element's end month with createMonth(1). If no end month matches, it
     * throws IllegalArgumentException. The list is read again through the transaction on each
     * access.
     */
    Month findStartMonth(Month endMonth, @NotNull Date contractStartDate) {
        for (int i = 0; i < readRateElements().size(); i++) {
            Month currentRateEndMonth = MonthFactory.createMonth(readRateElements().get(i).getEndMonth());

            if (currentRateEndMonth.equals(endMonth)) {
                if (i == 0) {
                    return LisaTimeUtil.dateToLisaDay(contractStartDate).toMonth();
                } else {
                    Month previousRateEndMonth = MonthFactory.createMonth(readRateElements().get(i - 1).getEndMonth());
                    return previousRateEndMonth.createMonth(1);
                }
            }
        }
        throw new IllegalArgumentException("snh: RateElementContainer not found in list");
    }

    /**
     * Uses the same first-match rule as getRateContainer, but over the interest elements,
     * returning the rate as a double; a month past every end month throws
     * IllegalArgumentException.
     */
    double getInterestRate(Month month) {
        for (InterestElement interestElement : readInterestElements()) {
            Month endMonth = MonthFactory.createMonth(interestElement.getEndMonth());

            if (endMonth.subtract(month) >= 0) {
                return interestElement.getInterestRate();
            }
        }

        throw new IllegalArgumentException("No Container found for: " + month);
    }

    /**
     * Rate elements are added before interest elements, each list in stored order, and every rate
     * element receives the same numberOfPaidRates.
     */
    RunningRateDataContainer toContainer(int numberOfPaidRates) {
        RunningRateDataContainer container = new RunningRateDataContainer(
                readAmortizationValidation(),
                readValueCalculationBase(),
                readShowInterestCostsInEveryMonth(),
                readAddInterestsToRemainingDebt()
        );

        for (RateElement rateElement : readRateElements()) {
            container.addRateElement(rateElement.toContainer(numberOfPaidRates));
        }

        for (InterestElement interestElement : readInterestElements()) {
            container.addInterestElement(interestElement.toContainer());
        }
        return container;
    }

    /**
     * amortizationValidation is read as a byte and widened to int. The two booleans are read with
     * false passed as the default argument.
     */
    private void loadFromXml(LNElement xmlElement) {
        writeAmortizationValidation(XMLUtil.getByte(xmlElement, "amortizationValidation"));
        writeValueCalculationBase(XMLUtil.getByte(xmlElement, "valueCalculationBase"));
        writeShowInterestCostsInEveryMonth(XMLUtil.getBoolean(xmlElement, "showInterestCostsInEveryMonth", false));
        writeAddInterestsToRemainingDebt(XMLUtil.getBoolean(xmlElement, "addInterestsToRemainingDebt", false));

        // Only children named RateElement are read; each one becomes the subclass named by its own
        // elementTypeClassName attribute.
        for (LNElement rateElement : xmlElement.getChildren("RateElement")) {
            readRateElements().add(RateElement.getRateElement(rateElement));
        }

        for (LNElement interestElement : xmlElement.getChildren("InterestElement")) {
            readInterestElements().add(new InterestElement(interestElement));
        }
    }

    /**
     * Children are written under the names RateElement and InterestElement, which loadFromXml
     * reads back in the same order.
     */
    LNElement toXml(String elementName) {
        LNElement xmlElement = new LNElement(elementName);

        xmlElement.setAttribute("amortizationValidation", XMLUtil.toString(readAmortizationValidation()));
        xmlElement.setAttribute("valueCalculationBase", XMLUtil.toString(readValueCalculationBase()));
        xmlElement.setAttribute("showInterestCostsInEveryMonth", XMLUtil.toString(readShowInterestCostsInEveryMonth()));
        xmlElement.setAttribute("addInterestsToRemainingDebt", XMLUtil.toString(readAddInterestsToRemainingDebt()));

        for (RateElement rateElement : readRateElements()) {
            xmlElement.addChild(rateElement.toXml("RateElement"));
        }

        for (InterestElement interestElement : readInterestElements()) {
            xmlElement.addChild(interestElement.toXml("InterestElement"));
        }

        return xmlElement;
    }

    // Field Accessors and Mutators
    private PersistentList<RateElement> readRateElements() {
        Transaction txn = Transaction.current();
        // Unchecked cast of the stored list; it relies on slot rateElementsIndex only ever holding
        // a PersistentList of RateElement.
        return (PersistentList<RateElement>) readField(rateElementsIndex, txn);
    }

    private void writeRateElements(PersistentList<RateElement> rateElements) {
        Transaction txn = Transaction.current();
        writeField(rateElements, rateElementsIndex, txn);
    }

    private PersistentList<InterestElement> readInterestElements() {
        Transaction txn = Transaction.current();
        return (PersistentList<InterestElement>) readField(interestElementsIndex, txn);
    }

    private void writeInterestElements(PersistentList<InterestElement> interestElements) {
        Transaction txn = Transaction.current();
        writeField(interestElements, interestElementsIndex, txn);
    }

    private int readAmortizationValidation() {
        Transaction txn = Transaction.current();
        return (Integer) readField(amortizationValidationIndex, txn);
    }

    private void writeAmortizationValidation(int amortizationValidation) {
        Transaction txn = Transaction.current();
        writeField(amortizationValidation, amortizationValidationIndex, txn);
    }

    private byte readValueCalculationBase() {
        Transaction txn = Transaction.current();
        return (Byte) readField(valueCalculationBaseIndex, txn);
    }

    private void writeValueCalculationBase(byte valueCalculationBase) {
        Transaction txn = Transaction.current();
        writeField(valueCalculationBase, valueCalculationBaseIndex, txn);
    }

    private boolean readShowInterestCostsInEveryMonth() {
        Transaction txn = Transaction.current();
        return (Boolean) readField(showInterestCostsIndex, txn);
    }

    private void writeShowInterestCostsInEveryMonth(boolean showInterestCostsInEveryMonth) {
        Transaction txn = Transaction.current();
        writeField(showInterestCostsInEveryMonth, showInterestCostsIndex, txn);
    }

    private boolean readAddInterestsToRemainingDebt() {
        Transaction txn = Transaction.current();
        return (Boolean) readField(addInterestsIndex, txn);
    }

    private void writeAddInterestsToRemainingDebt(boolean addInterestsToRemainingDebt) {
        Transaction txn = Transaction.current();
        writeField(addInterestsToRemainingDebt, addInterestsIndex, txn);
    }

    /**
     * Slots 0 to 5 follow the static indexes below; any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return rateElements;
            case 1:
                return interestElements;
            case 2:
                return amortizationValidation;
            case 3:
                return valueCalculationBase;
            case 4:
                return showInterestCostsInEveryMonth;
            case 5:
                return addInterestsToRemainingDebt;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                rateElements = (PersistentList<RateElement>) value;
                return;
            case 1:
                interestElements = (PersistentList<InterestElement>) value;
                return;
            case 2:
                amortizationValidation = (Integer) value;
                return;
            case 3:
                valueCalculationBase = (Byte) value;
                return;
            case 4:
                showInterestCostsInEveryMonth = (Boolean) value;
                return;
            case 5:
                addInterestsToRemainingDebt = (Boolean) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the six switch cases and six static indexes.
        return 6;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "rateElements";
            case 1:
                return "interestElements";
            case 2:
                return "amortizationValidation";
            case 3:
                return "valueCalculationBase";
            case 4:
                return "showInterestCostsInEveryMonth";
            case 5:
                return "addInterestsToRemainingDebt";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // Reads and writes persistent field values through the transaction's change manager
    private Object readField(int index, Transaction txn) {
        // An offset of 0 places this class's six values in change-manager slots 0 to 5.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    private Object readSwapData(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapData(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Each index links a private accessor to the slot with the same number in the _ln_ switch
     * methods, so both must change together.
     */
    private static int rateElementsIndex;
    private static int interestElementsIndex;
    private static int amortizationValidationIndex;
    private static int valueCalculationBaseIndex;
    private static int showInterestCostsIndex;
    private static int addInterestsIndex;
    static {
        rateElementsIndex = 0;
        interestElementsIndex = 1;
        amortizationValidationIndex = 2;
        valueCalculationBaseIndex = 3;
        showInterestCostsIndex = 4;
        addInterestsIndex = 5;
    }

    private static int fieldCountIndex;
    static {
        // Same value as _ln_getFieldCount returns.
        fieldCountIndex = 6;
    }

}
