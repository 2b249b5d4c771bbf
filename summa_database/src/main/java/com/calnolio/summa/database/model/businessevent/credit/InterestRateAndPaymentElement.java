/*
 * Stores one interest period of a credit: the period's last month as an int, the interest rate as
 * a double, and a byte code for how interest is paid. An instance is built from an XML element or
 * a shared container, or restored by the persistence layer through the log and snapshot
 * constructors. toXml and toContainer turn it back into those forms. Every read and write of the
 * three values goes through readField/writeField, which ask the change manager of
 * Transaction.current(). They key the value by the static field indexes, which also select the
 * cases of the _ln_ methods.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class InterestRateAndPaymentElement extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Holds the month in the int form produced by Month.toPersistent(); toContainer rebuilds the
     * Month from it with MonthFactory.createMonth.
     */
    private int endMonth;
    private double interestRate;
    private byte payInterestType;

    /**
     * Reads the attributes endMonth, interestRate and payInterestType, the same names toXml
     * writes, so an element written by toXml loads back into equal values.
     */
    public InterestRateAndPaymentElement(LNElement xmlElement) {
        super();

        loadFromXml(xmlElement);
    }

    public InterestRateAndPaymentElement(InterestRateAndPaymentElementContainer container) {
        super();

        // The container's end month is dereferenced directly, so unlike RateElement there is no
        // mapping of a null month to 0.
        writeEndMonth(container.getEndMonth().toPersistent());
        // Keeps only the double value of the PercentageNumber; toContainer wraps it again with
        // fixed arguments.
        writeInterestRate(container.getInterestRate().doubleValue());
        writePayInterestType(container.getInterestPayingMethod());
    }

    /**
     * Persistence-layer constructor: it writes no field itself and passes the element only to the
     * superclass.
     */
    public InterestRateAndPaymentElement(LogConstructorElement element) {
        super(element);
    }

    public InterestRateAndPaymentElement(InstanceConstructorElement element) {
        super(element);
    }

    int getEndMonth() {
        return readEndMonth();
    }

    /**
     * Builds a new container on each call from the values read through the current transaction.
     */
    InterestRateAndPaymentElementContainer toContainer() {
        return new InterestRateAndPaymentElementContainer(
                MonthFactory.createMonth(readEndMonth()),
                new PercentageNumber(readInterestRate(), 4, true),
                readPayInterestType()
        );
    }

    private void loadFromXml(LNElement xmlElement) {
        writeEndMonth(XMLUtil.getInteger(xmlElement, "endMonth"));
        writeInterestRate(XMLUtil.getDouble(xmlElement, "interestRate"));
        writePayInterestType(XMLUtil.getByte(xmlElement, "payInterestType"));
    }

    /**
     * The caller chooses the element name; each value is stored as a string attribute under the
     * key that loadFromXml reads.
     */
    LNElement toXml(String elementName) {
        LNElement xmlElement = new LNElement(elementName);

        xmlElement.setAttribute("endMonth", XMLUtil.toString(readEndMonth()));
        xmlElement.setAttribute("interestRate", XMLUtil.toString(readInterestRate()));
        xmlElement.setAttribute("payInterestType", XMLUtil.toString(readPayInterestType()));

        return xmlElement;
    }

    // Field Accessors and Mutators
    private int readEndMonth() {
        // The stored value comes back boxed, so the cast to Integer must match the type written by
        // writeEndMonth.
        Transaction txn = Transaction.current();
        return (Integer) readField(endMonthIndex, txn);
    }

    private void writeEndMonth(int endMonth) {
        Transaction txn = Transaction.current();
        writeField(endMonth, endMonthIndex, txn);
    }

    private double readInterestRate() {
        Transaction txn = Transaction.current();
        return (Double) readField(interestRateIndex, txn);
    }

    private void writeInterestRate(double interestRate) {
        Transaction txn = Transaction.current();
        writeField(interestRate, interestRateIndex, txn);
    }

    private byte readPayInterestType() {
        Transaction txn = Transaction.current();
        return (Byte) readField(payInterestTypeIndex, txn);
    }

    private void writePayInterestType(byte payInterestType) {
        Transaction txn = Transaction.current();
        writeField(payInterestType, payInterestTypeIndex, txn);
    }

    /**
     * The index here is the raw field slot: 0, 1 and 2 match endMonthIndex, interestRateIndex and
     * payInterestTypeIndex. Any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return endMonth;
            case 1:
                return interestRate;
            case 2:
                return payInterestType;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Casts the boxed value to the field's wrapper type, so a value of another type fails with
     * ClassCastException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                endMonth = (Integer) value;
                return;
            case 1:
                interestRate = (Double) value;
                return;
            case 2:
                payInterestType = (Byte) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases handled by the _ln_ switch methods and the number of
        // static indexes.
        return 3;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "endMonth";
            case 1:
                return "interestRate";
            case 2:
                return "payInterestType";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // Reads and writes persistent field values through the transaction's change manager
    private Object readField(int index, Transaction txn) {
        // Adds an offset of 0, so this class's values occupy change-manager slots 0 to 2.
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
     * These indexes link each read/write accessor to the slot used by the _ln_ switches; changing
     * one requires changing the matching case.
     */
    private static int endMonthIndex;
    private static int interestRateIndex;
    private static int payInterestTypeIndex;
    static {
        endMonthIndex = 0;
        interestRateIndex = 1;
        payInterestTypeIndex = 2;
    }

    private static int fieldCountIndex;
    static {
        // Same value as _ln_getFieldCount returns.
        fieldCountIndex = 3;
    }

}
