/*
 * Persistent slice element that fixes one cube dimension to a single Identifiable. The dimension
 * type, stored as its enum name, and the value each live in a transactional slot, read and written
 * through the change manager of Transaction.current(). Every accessor therefore needs a current
 * transaction. XML stores the dimension name and the value's object ID. Loading remaps the legacy
 * CURRENCY type and legacy currency IDs before resolving the ID through IdentifiableManager.
 */
package com.calnolio.summa.database.model.biintegration.financialcubes;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.IdentifiableSliceElementContainer;
import com.calnolio.summa.shared.biintegration.SliceElementContainer;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class IdentifiableSliceElement extends DefaultPersistentObject implements SliceElement, DefaultObjectGraphMember {

    /**
     * Backing field for slot 0; it holds the DimensionType name as a string, not the enum.
     */
    private String dimensionType;

    private Identifiable value;


    /**
     * Slot indexes; they must match the switch cases in the _ln_ field methods.
     */
    static private int TYPE_INDEX = 0;

    static private int VALUE_INDEX = 1;

    static private int SPARE_INDEX = 2;

    /**
     * The dimension is stored by name, and getDimensionType turns it back with valueOf.
     */
    public IdentifiableSliceElement(DimensionType dimensionType, Identifiable value) {
        Transaction txn = Transaction.current();
        writeValueSlot(dimensionType.name(), TYPE_INDEX, txn);
        writeValueSlot(value, VALUE_INDEX, txn);
    }

    public IdentifiableSliceElement(LNElement xml) {
        // the legacy dimension type CURRENCY is loaded as DISPLAYCURRENCY
        Transaction txn = Transaction.current();
        String loadedDimensionType = XMLUtil.getString(xml, "dimensionType");
        if (Util.equals(loadedDimensionType, "CURRENCY")) {
            writeValueSlot(DimensionType.DISPLAYCURRENCY.name(), TYPE_INDEX, txn);
        } else {
            writeValueSlot(loadedDimensionType, TYPE_INDEX, txn);
        }

        // The stored ID may be an old currency ID, so it first goes through the currency facade's
        // legacy mapping when one is available.
        long oid = XMLUtil.getLong(xml, "elementOID");

        CurrencyFacade moneyFacade = SummaRoot.current().getCurrencyFacade();
        if (moneyFacade.isLegacyCurrencyOIDMappingAvailable()) {
            long displayOID = moneyFacade.legacyConvertCurrencyOIDToDisplayOID(oid);

            // A result of 0 means the facade has no mapping for this ID, so the loaded ID is kept.
            if (displayOID != 0) {
                oid = displayOID;
            }
        }
        // legacy currency OID 1357 is mapped to 1320
        if (oid == 1357L) {
            oid = 1320L;
        }
        // Resolution happens only after both remappings, so the slot refers to the current object.
        Identifiable value = IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
        writeValueSlot(value, VALUE_INDEX, txn);
    }

    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet killingVetoer) {
        // The referenced Identifiable is the only subject this element contributes.
        killingVetoer.add(getValue());
    }

    @Override
    public DimensionType getDimensionType() {
        Transaction txn = Transaction.current();
        // Enum.valueOf throws IllegalArgumentException for a name that is no DimensionType
        // constant and NullPointerException for a null slot. That is why the XML constructor
        // rewrites the legacy CURRENCY name.
        return DimensionType.valueOf((String)readValueSlot(TYPE_INDEX, txn));
    }

    @Override
    public Identifiable getValue() {
        Transaction txn = Transaction.current();
        return (Identifiable)readValueSlot(VALUE_INDEX, txn);
    }

    public void setValue(Identifiable value, KillingVetoer killingVetoer) {
        Transaction txn = Transaction.current();
        // The vetoer is notified only after the write, so the notification already sees the new
        // value; the constructors notify nobody.
        writeValueSlot(value, VALUE_INDEX, txn);
        killingVetoer.fireVetoerModified();
    }

    @Override
    public boolean isValid() {
        Transaction txn = Transaction.current();
        // Valid whenever slot 1 is non-null. getContainer and getXMLElement dereference the value,
        // so call them only on valid elements.
        return (readValueSlot(VALUE_INDEX, txn) != null);
    }

    @Override
    public SliceElementContainer getContainer() {
        Transaction txn = Transaction.current();
        return new IdentifiableSliceElementContainer(getDimensionType(),
                ((Identifiable)readValueSlot(VALUE_INDEX, txn)).createIdentifiableView());
    }

    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        LNElement xml = new LNElement(elementName);
        // Writes the stored name, so an element loaded from legacy XML is saved as
        // DISPLAYCURRENCY, not CURRENCY.
        xml.setAttribute("dimensionType", XMLUtil.toString((String)readValueSlot(TYPE_INDEX, txn)));
        xml.setAttribute("elementOID",
                XMLUtil.toString(((Identifiable)readValueSlot(VALUE_INDEX, txn)).getObjectID()));
        return xml;
    }

    @Override
    public void setValue(Object value, KillingVetoer killingVetoer) {
        // Bridge for the generic SliceElement signature; an argument that is not an Identifiable
        // fails with ClassCastException.
        setValue((Identifiable) value, killingVetoer);
    }

    /**
     * Indexes here are the same slot indexes used with the change manager.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.dimensionType;
            case 1:
                return value;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object fieldValue) {
        switch (index) {
            case 0:
                this.dimensionType = (String) fieldValue;
                return;
            case 1:
                value = (Identifiable) fieldValue;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Two persistent fields, matching TYPE_INDEX and VALUE_INDEX.
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "dimensionType";
            case 1:
                return "value";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither field is kept in swap data.
     */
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

    // field access through the transaction's change manager
    private Object readValueSlot(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeValueSlot(Object slotValue, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, slotValue, txn);
    }

    // swap data slots follow the fields of the super class
    private Object readSwapSlot(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapSlot(Object slotValue, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) slotValue);
    }

    /**
     * Constructors for the persistence framework; they write no slots themselves.
     */
    public IdentifiableSliceElement(LogConstructorElement element) {
        super(element);
    }

    public IdentifiableSliceElement(InstanceConstructorElement element) {
        super(element);
    }
}
