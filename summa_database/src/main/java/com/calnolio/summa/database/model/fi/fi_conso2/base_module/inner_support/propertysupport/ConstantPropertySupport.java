/*
 * Holds a fixed row format ID and icon ID for a reference as a persistent object whose two fields
 * are kept in the transactional store. Each accessor takes Transaction.current() and reads or
 * writes through the change manager by field index. Values are set once, either from constructor
 * arguments or from the iconID and rowFormatID attributes of an XML element. After that the
 * setters leave them unchanged. createCopy and getXMLElement read the stored fields and pass them
 * to a new instance or onto an element that the Factory tags as "constant".
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport;

import com.calnolio.lisa.util.xml.LisaXMLUtil;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class ConstantPropertySupport extends DefaultPersistentObject implements
        ReferencePropertySupport, DefaultObjectGraphMember {

    /**
     * These backing slots are filled by the persistence layer through _ln_setFieldValue. The
     * class's own methods go through readField and writeField instead of touching them directly.
     */
    private int rowFormatID;
    private int iconID;

    /**
     * Each index must match the case of the same number in the _ln_ switch methods and stay below
     * _ln_getFieldCount: rowFormatID is 0 and iconID is 1.
     */
    private static int rowFormatIdIndex = 0;
    private static int iconIdIndex = 1;
    private static int unusedIndex = 2;

    /**
     * Only the symbol's icon ID is stored, so getSymbol later rebuilds a Symbol with
     * Symbol.valueOf instead of returning the object passed in here.
     */
    public ConstantPropertySupport(int rowFormatID, @NotNull Symbol symbol) {
        Transaction txn = Transaction.current();
        writeField(rowFormatID, rowFormatIdIndex, txn);
        writeField(symbol.getIconID(), iconIdIndex, txn);
    }

    /**
     * Factory.createFromXMLElement calls this for the "constant" property type.
     */
    protected ConstantPropertySupport(LNElement xml) {
        loadFromXMLElement(xml);
    }

    /**
     * Takes raw ints so that createCopy can duplicate the stored icon ID without building a Symbol
     * first.
     */
    private ConstantPropertySupport(int rowFormatID, int iconID) {
        Transaction txn = Transaction.current();
        writeField(rowFormatID, rowFormatIdIndex, txn);
        writeField(iconID, iconIdIndex, txn);
    }

    @Override
    public int getRowFormatID() {
        Transaction txn = Transaction.current();
        return (int) readField(rowFormatIdIndex, txn);
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        Transaction txn = Transaction.current();
        return Symbol.valueOf((int) readField(iconIdIndex, txn));
    }

    @Override
    public void setRowFormatID(int rowFormatID) {
        // not supported by class -> do nothing
    }

    @Override
    public void setSymbol(Symbol symbol) {
        // not supported by class -> do nothing
    }

    @Override
    public ReferencePropertySupport createCopy() {
        Transaction txn = Transaction.current();
        return new ConstantPropertySupport(
                ((Integer) readField(rowFormatIdIndex, txn)).intValue(),
                ((Integer) readField(iconIdIndex, txn)).intValue());
    }

    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        // The Factory creates the element and sets propertyType to "constant"; this method adds
        // only the two value attributes.
        LNElement xml = ReferencePropertySupport.Factory.getLNElement(elementName, this);
        xml.setAttribute("iconID", XMLUtil.toString(((Integer) readField(iconIdIndex, txn))
                .intValue()));
        xml.setAttribute("rowFormatID",
                XMLUtil.toString(((Integer) readField(rowFormatIdIndex, txn)).intValue()));
        return xml;
    }

    private void loadFromXMLElement(LNElement xml) {
        Transaction txn = Transaction.current();
        // These attribute names must match the ones written by getXMLElement so that a save
        // followed by a load restores the same two values.
        writeField(LisaXMLUtil.getIconID(xml, "iconID"), iconIdIndex, txn);
        writeField(XMLUtil.getInteger(xml, "rowFormatID"), rowFormatIdIndex, txn);
    }

    // Raw field access used by the persistence layer
    public Object _ln_getFieldValue(int index) {
        // Index 0 returns rowFormatID and index 1 returns iconID, matching the static indices; any
        // other index throws.
        switch (index) {
            case 0:
                return rowFormatID;
            case 1:
                return iconID;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                rowFormatID = (Integer) value;
                return;
            case 1:
                iconID = (Integer) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of indices that the _ln_ switch methods accept.
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "rowFormatID";
            case 1:
                return "iconID";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction txn) {
        // The value comes from the change manager for txn rather than from the Java field, so it
        // is the value that transaction sees.
        return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }

    private Object readSwappedField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Both element constructors hand the element to DefaultPersistentObject and write no field
     * here themselves.
     */
    public ConstantPropertySupport(LogConstructorElement element) {
        super(element);
    }

    public ConstantPropertySupport(InstanceConstructorElement element) {
        super(element);
    }

}
