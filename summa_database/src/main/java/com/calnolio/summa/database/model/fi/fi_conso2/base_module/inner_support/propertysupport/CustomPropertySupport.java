/*
 * Holds an editable row format ID and icon ID for a reference, stored as two persistent fields
 * that are read and written through the current transaction's change manager. Unlike the constant
 * variant, its setters store the new values. PropertySupportHelper.applyPanelData creates one when
 * a reference switches to individual properties. Saving and loading use the iconID and rowFormatID
 * attributes, and the Factory marks the element as "custom".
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

public class CustomPropertySupport extends DefaultPersistentObject implements ReferencePropertySupport, DefaultObjectGraphMember {

    private int rowFormatID;
    private int iconID;

    private static int rowFormatIdIndex = 0;
    private static int iconIdIndex = 1;
    private static int unusedIndex = 2;

    /**
     * The arguments come in the order symbol, then row format, which is the reverse of
     * ConstantPropertySupport's public constructor.
     */
    public CustomPropertySupport(Symbol symbol, int rowFormatID) {
        Transaction txn = Transaction.current();
        writeField(rowFormatID, rowFormatIdIndex, txn);
        writeField(symbol.getIconID(), iconIdIndex, txn);
    }

    /**
     * Factory.createFromXMLElement calls this for the "custom" property type.
     */
    protected CustomPropertySupport(LNElement xml) {
        loadFromXMLElement(xml);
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
        // The write goes through the change manager, so the change belongs to the current
        // transaction.
        Transaction txn = Transaction.current();
        writeField(rowFormatID, rowFormatIdIndex, txn);
    }

    @Override
    public void setSymbol(Symbol symbol) {
        Transaction txn = Transaction.current();
        // Only the icon ID is kept, and getSymbol returns Symbol.valueOf of it.
        writeField(symbol.getIconID(), iconIdIndex, txn);
    }

    @Override
    public ReferencePropertySupport createCopy() {
        // Copies through the public getters, each of which reads the current transaction. The
        // result is a separate persistent object with equal values.
        return new CustomPropertySupport(getSymbol(), getRowFormatID());
    }

    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        LNElement xml = ReferencePropertySupport.Factory.getLNElement(elementName, this);
        xml.setAttribute("iconID", XMLUtil.toString(((Integer) readField(iconIdIndex, txn)).intValue()));
        xml.setAttribute("rowFormatID", XMLUtil.toString(((Integer) readField(rowFormatIdIndex, txn)).intValue()));
        return xml;
    }

    private void loadFromXMLElement(LNElement xml) {
        Transaction txn = Transaction.current();
        // These attribute names must match the ones written by getXMLElement so that a save
        // followed by a load gives back the same values.
        writeField(LisaXMLUtil.getIconID(xml, "iconID"), iconIdIndex, txn);
        writeField(XMLUtil.getInteger(xml, "rowFormatID"), rowFormatIdIndex, txn);
    }

    // Raw field access used by the persistence layer
    public Object _ln_getFieldValue(int index) {
        // Index 0 returns rowFormatID and index 1 returns iconID; any other index throws.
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
                return "iconId";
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
        // The value is read through the change manager for txn, not from the plain Java field.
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
     * Both element constructors pass straight to DefaultPersistentObject without writing any field
     * here.
     */
    public CustomPropertySupport(LogConstructorElement element) {
        super(element);
    }

    public CustomPropertySupport(InstanceConstructorElement element) {
        super(element);
    }

}
