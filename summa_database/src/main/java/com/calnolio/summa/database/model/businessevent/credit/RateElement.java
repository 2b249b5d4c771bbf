/*
 * Abstract persistent base for one rate period of a credit, holding the period's last month as an
 * int and a byte rate-paying method. Subclasses supply the class name written to XML and build the
 * container for a given number of paid rates. getRateElement reverses toXml: it reads
 * elementTypeClassName, runs it through XMLClassNameConverter and creates that class by
 * reflection, passing the XML element as the only constructor argument. As in the other persistent
 * classes, values are read and written through the current transaction's change manager under
 * static slot indexes.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;

import ln.base_data.Data;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Superclass of {@link AnnuityCreditRateElement} and {@link InstallmentCreditRateElement}
 */
@Persistent
public abstract class RateElement extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private int endMonth;
    private byte ratePayingMethod;

    RateElement(RateElementContainer container) {
        super();

        // A container without an end month is stored as 0 instead of failing on the null.
        writeEndMonth((container.getEndMonth() == null)
                ? 0
                : container.getEndMonth().toPersistent());
        writeRatePayingMethod(container.getRatePayingMethod());
    }

    /**
     * initByXMLElement is protected and can be overridden; called here from the superclass
     * constructor, an override runs before the subclass's own constructor body.
     */
    RateElement(LNElement xmlElement) {
        super();

        initByXMLElement(xmlElement);
    }

    public RateElement(LogConstructorElement element) {
        super(element);
    }

    public RateElement(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * The class to create comes from the XML itself, so the named class (after conversion) needs a
     * constructor that accepts this LNElement. The cast fails with ClassCastException if that
     * class is not a RateElement.
     */
    @SuppressWarnings("unchecked")
    public static RateElement getRateElement(LNElement xmlElement) {
        // The converter is applied before lookup, so the stored name can differ from the name that
        // is instantiated.
        String className = XMLClassNameConverter.convertIfConvertable(
                XMLUtil.getString(xmlElement, "elementTypeClassName")
        );

        return (RateElement) ReflectionUtil.newInstanceForClassName(
                className, new Object[]{xmlElement}
        );
    }

    int getEndMonth() {
        return readEndMonth();
    }

    byte getRatePayingMethod() {
        return readRatePayingMethod();
    }

    /**
     * RunningRateData passes the same numberOfPaidRates to every element when it builds its
     * containers.
     */
    abstract RateElementContainer toContainer(int numberOfPaidRates);
    /**
     * Written into the elementTypeClassName attribute by toXml; getRateElement later instantiates
     * this name, so it has to resolve to the concrete class.
     */
    abstract String getElementTypeClassName();

    /**
     * Overrides that read extra attributes should still call this so that endMonth and
     * ratePayingMethod are set.
     */
    protected void initByXMLElement(LNElement xmlElement) {
        writeEndMonth(XMLUtil.getInteger(xmlElement, "endMonth"));
        writeRatePayingMethod(XMLUtil.getByte(xmlElement, "ratePayingMethod"));
    }

    LNElement toXml(String elementName) {
        LNElement xmlElement = new LNElement(elementName);

        xmlElement.setAttribute("endMonth", XMLUtil.toString(readEndMonth()));
        xmlElement.setAttribute("ratePayingMethod", XMLUtil.toString(readRatePayingMethod()));
        // Without this attribute getRateElement could not choose which subclass to create when
        // loading.
        xmlElement.setAttribute("elementTypeClassName", getElementTypeClassName());

        return xmlElement;
    }

    // Field Accessors and Mutators
    private int readEndMonth() {
        Transaction txn = Transaction.current();
        return (Integer) readField(endMonthIndex, txn);
    }

    private void writeEndMonth(int endMonth) {
        Transaction txn = Transaction.current();
        writeField(endMonth, endMonthIndex, txn);
    }

    private byte readRatePayingMethod() {
        Transaction txn = Transaction.current();
        return (Byte) readField(ratePayingMethodIndex, txn);
    }

    private void writeRatePayingMethod(byte ratePayingMethod) {
        Transaction txn = Transaction.current();
        writeField(ratePayingMethod, ratePayingMethodIndex, txn);
    }

    /**
     * Slots 0 and 1 match endMonthIndex and ratePayingMethodIndex; any other index throws
     * IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return endMonth;
            case 1:
                return ratePayingMethod;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                endMonth = (Integer) value;
                return;
            case 1:
                ratePayingMethod = (Byte) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must stay equal to the number of switch cases and static indexes in this class.
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "endMonth";
            case 1:
                return "ratePayingMethod";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // Reads and writes persistent field values through the transaction's change manager
    private Object readField(int index, Transaction txn) {
        // With an offset of 0, this class's two values sit in change-manager slots 0 and 1.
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
     * These indexes tie the private accessors to the cases of the _ln_ switch methods.
     */
    private static int endMonthIndex;
    private static int ratePayingMethodIndex;
    static {
        endMonthIndex = 0;
        ratePayingMethodIndex = 1;
    }

    private static int fieldCountIndex;
    static {
        fieldCountIndex = 2;
    }

}
