package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent icon and row format IDs belonging to an IconRowFormatHolder. Every access goes
 * through readField and writeField in the current transaction.
 */
@Persistent
public class IconRowFormatSupport extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Initializes a new element using defaults.
     *
     * @param holder
     */
    public IconRowFormatSupport(IconRowFormatHolder holder){
        Transaction transaction = Transaction.current();
        // The owner must be written first, because initFromDefaults reads it to fetch the
        // defaults. Reversing the order would dereference a null owner.
        writeField(holder, ownerIndex, transaction);
        initFromDefaults();
    }

    /**
     * Initializes a new element using the xml element.
     *
     * @param holder
     * @param xmlElement
     */
    public IconRowFormatSupport(IconRowFormatHolder holder, LNElement xmlElement){
        Transaction transaction = Transaction.current();
        writeField(holder, ownerIndex, transaction);
        // Throws IllegalArgumentException when neither the current nor a legacy attribute name is
        // present for either ID.
        loadFromXml(xmlElement);
    }

    /**
     * Returns the element icon of the element.
     *
     * @return icon
     */
    public Symbol getSymbol(){
        Transaction transaction = Transaction.current();
        // The stored int ID is unboxed and mapped back through Symbol.valueOf.
        return Symbol.valueOf(((Integer)readField(iconIDIndex, transaction)).intValue());
    }

    /**
     * Sets the icon id.
     */
    public void setIconID(int iconID){
        Transaction transaction = Transaction.current();
        // The new value is written before the owner is notified, so edit-event and user-change
        // handlers read the updated ID.
        writeField(Integer.valueOf(iconID), iconIDIndex, transaction);
        ((IconRowFormatHolder)readField(ownerIndex, transaction)).scheduleModelEditEvent();
        ((IconRowFormatHolder)readField(ownerIndex, transaction)).notifyElementUserChanged();
    }

    public int getRowFormatID() {
        Transaction transaction = Transaction.current();
        return ((Integer)readField(rowFormatIDIndex, transaction)).intValue();
    }

    public void setRowFormatID(int newRowFormatID) {
        Transaction transaction = Transaction.current();
        writeField(Integer.valueOf(newRowFormatID), rowFormatIDIndex, transaction);
        ((IconRowFormatHolder)readField(ownerIndex, transaction)).scheduleModelEditEvent();
        ((IconRowFormatHolder)readField(ownerIndex, transaction)).notifyElementUserChanged();
    }

    /**
     * Creates a copy of this object.
     *
     * @return copy
     */
    public IconRowFormatSupport createCopy(IconRowFormatHolder holder){
        Transaction transaction = Transaction.current();
        // The copy first takes the new holder's defaults, which are then overwritten below. The
        // holder's default getters are therefore still called. The copy belongs to the given
        // holder, not to this owner.
        IconRowFormatSupport copy = new IconRowFormatSupport(holder);
        copy.writeField(Integer.valueOf(((Integer)readField(iconIDIndex, transaction)).intValue()), iconIDIndex, transaction);
        copy.writeField(Integer.valueOf(((Integer)readField(rowFormatIDIndex, transaction)).intValue()), rowFormatIDIndex, transaction);
        return copy;
    }

    public LNElement getLNXMLElement(String string){
        Transaction transaction = Transaction.current();
        LNElement element = new LNElement(string);
        // These attribute names are the ones loadFromXml checks first, so an exported element
        // always reads back without the legacy lookup.
        element.setAttribute("iconID", XMLUtil.toString(((Integer)readField(iconIDIndex, transaction)).intValue()));
        element.setAttribute("rowFormatID", XMLUtil.toString(((Integer)readField(rowFormatIDIndex, transaction)).intValue()));
        return element;
    }

    private void initFromDefaults(){
        Transaction transaction = Transaction.current();
        writeField(Integer.valueOf(((IconRowFormatHolder)readField(ownerIndex, transaction)).getDefaultSymbol().getIconID()), iconIDIndex, transaction);
        writeField(Integer.valueOf(((IconRowFormatHolder)readField(ownerIndex, transaction)).getDefaultRowFormatID()), rowFormatIDIndex, transaction);
    }

    private void loadFromXml(LNElement xmlElement){
        Transaction transaction = Transaction.current();
        // A current attribute takes precedence. The legacy names are consulted only when it is
        // absent.
        if(XMLUtil.containsAttribute(xmlElement, "iconID")) {
            writeField(Integer.valueOf(XMLUtil.getInteger(xmlElement, "iconID")), iconIDIndex, transaction);
        } else {
            writeField(readLegacyIconId(xmlElement), iconIDIndex, transaction);
        }
        if(XMLUtil.containsAttribute(xmlElement, "rowFormatID")) {
            writeField(Integer.valueOf(XMLUtil.getInteger(xmlElement, "rowFormatID")), rowFormatIDIndex, transaction);
        } else {
            writeField(readLegacyRowFormatId(xmlElement), rowFormatIDIndex, transaction);
        }
    }

    /**
     * Legacy names are tried in the order icon, persistentIcon, iconId, and the first present
     * wins. XML attribute names are case-sensitive, so "iconId" is distinct from "iconID".
     */
    private int readLegacyIconId(LNElement libElement) {
        if(XMLUtil.containsAttribute(libElement, "icon")) {
            return XMLUtil.getInteger(libElement, "icon");
        }
        if(XMLUtil.containsAttribute(libElement, "persistentIcon")) {
            return XMLUtil.getInteger(libElement, "persistentIcon");
        }
        if(XMLUtil.containsAttribute(libElement, "iconId")) {
            return XMLUtil.getInteger(libElement, "iconId");
        }
        throw new IllegalArgumentException("snh: no icon-id legacy found!");
    }

    private int readLegacyRowFormatId(LNElement libElement) {
        // "rowFormatId" differs from the current "rowFormatID" only in case, and is a separate
        // attribute.
        if(XMLUtil.containsAttribute(libElement, "rowFormatId")) {
            return XMLUtil.getInteger(libElement, "rowFormatId");
        }
        throw new IllegalArgumentException("snh: no rowformat-id legacy found!");
    }

    private int iconID;
    private int rowFormatID;
    private IconRowFormatHolder owner;


    /**
     * Returns the value of the field with the given index
     * of the field-table.
     *
     * @param anIndex the index
     * @return the value of the field
     */
    public Object _ln_getFieldValue(final int anIndex) {
        // Field table order (0 iconID, 1 rowFormatID, 2 owner) must match the static index
        // constants. Int fields are boxed here and unboxed in _ln_setFieldValue, where a null
        // value would throw NullPointerException.
        switch (anIndex) {
            case 0:
                return iconID;
            case 1:
                return rowFormatID;
            case 2:
                return owner;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Sets the value of the field with the given index
     * of the field-table.
     *
     * @param anIndex              the index
     * @param aValue               the value
     */
    public void _ln_setFieldValue(final int anIndex, final Object aValue) {
        switch (anIndex) {
            case 0:
                iconID = ((Integer) aValue).intValue();
                return;
            case 1:
                rowFormatID = ((Integer) aValue).intValue();
                return;
            case 2:
                owner = (IconRowFormatHolder) aValue;
                return;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Returns the number of persistent fields.
     *
     * @return the number of fields
     */
    @Override
    public int _ln_getFieldCount() {
        return 3;
    }

    /**
     * Returns the name of the field with the given index
     * of the field-table.
     *
     * @param anIndex the index
     * @return the name of the field
     */
    public String _ln_getFieldName(final int anIndex) {
        switch (anIndex) {
            case 0:
                return "iconID";
            case 1:
                return "rowFormatID";
            case 2:
                return "owner";
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Returns true if the field with the given index int
     * the field-table is stored in the swap space. Otherwise,
     * false is returned.
     *
     * @param anIndex the index
     * @return true if the fiel is in the swap space
     */
    public boolean _ln_isSwappedField(final int anIndex) {
        switch (anIndex) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }


    private Object readField(final int aFieldIndex, final Transaction aTransaction) {
        return _ln_getChangeManager(aTransaction).getFieldValue(this, aFieldIndex + 0, aTransaction);
    }

    /**
     * Writes a field.
     *
     * @param aData       the value for the field
     * @param aFieldIndex the index of the field
     * @param aTransaction the transaction
     */
    private void writeField(final Object aData, final int aFieldIndex, final Transaction aTransaction) {
        _ln_getChangeManager(aTransaction).setFieldValue(this, aFieldIndex + 0, aData, aTransaction);
    }

    /**
     * Reads a field that is located in the swap space.
     *
     * @param aFieldIndex the index of the field
     * @param aTransaction the transaction
     * @return the value of the field
     */
    private Object readSwapField(final int aFieldIndex, final Transaction aTransaction) {
        return aTransaction.readSwapData(this, aFieldIndex + super._ln_getFieldCount());
    }

    /**
     * Writes a swap field.
     *
     * @param aData        the value for the swap field
     * @param aFieldIndex  the index of the field
     * @param aTransaction the transaction
     */
    private void writeSwapField(final Object aData, final int aFieldIndex, final Transaction aTransaction) {
        aTransaction.writeSwapData(this, aFieldIndex + super._ln_getFieldCount(), (Data) aData);
    }

    /**
     * Indices follow declaration order: 0, 1, 2, and unusedIndex 3, which equals
     * _ln_getFieldCount().
     */
    private static int iconIDIndex = 0;
    private static int rowFormatIDIndex = iconIDIndex + 1;
    private static int ownerIndex = rowFormatIDIndex + 1;
    private static int unusedIndex = ownerIndex + 1;

    public IconRowFormatSupport(final LogConstructorElement aConstructorElement) {
        super(aConstructorElement);
    }

    public IconRowFormatSupport(final InstanceConstructorElement aConstructorElement) {
        super(aConstructorElement);
    }
}
