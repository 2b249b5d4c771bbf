/*
 * Persistent slice element that fixes the period dimension to a single Period. The period is kept
 * in its persistent string form in one transactional slot. That slot is written from
 * makePersistent or copied from the XML attribute, and PeriodFactory turns it back into a Period
 * on each getValue call. The dimension is always PERIOD, the element always reports itself valid,
 * and it adds no vetoer subjects.
 */
package com.calnolio.summa.database.model.biintegration.financialcubes;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.PeriodSliceElementContainer;
import com.calnolio.summa.shared.biintegration.SliceElementContainer;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PeriodSliceElement extends DefaultPersistentObject implements SliceElement, DefaultObjectGraphMember {

    /**
     * Backing field for slot 0, holding the persistent string of the period.
     */
    private String persistentPeriod;

    static private int PERIOD_INDEX = 0;

    static private int SPARE_INDEX = 1;


    public PeriodSliceElement(Period value) {
        Transaction txn = Transaction.current();
        // A null period fails here, when makePersistent is called on it.
        writeValueSlot(value.makePersistent(), PERIOD_INDEX, txn);
    }

    public PeriodSliceElement(LNElement xml) {
        Transaction txn = Transaction.current();
        // The XML string is stored unparsed; it is only turned into a Period when getValue runs.
        writeValueSlot(XMLUtil.getString(xml, "persistentPeriod"), PERIOD_INDEX, txn);
    }

    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet killingVetoer) {
        // no subjects
    }

    public void setValue(Period value, KillingVetoer killingVetoer) {
        Transaction txn = Transaction.current();
        // Unlike IdentifiableSliceElement.setValue, this never calls fireVetoerModified; the
        // vetoer argument goes unused.
        writeValueSlot(value.makePersistent(), PERIOD_INDEX, txn);
    }

    @Override
    public DimensionType getDimensionType() {return DimensionType.PERIOD;}

    @Override
    public Period getValue() {
        Transaction txn = Transaction.current();
        // Builds a new Period from the stored string on every call.
        return PeriodFactory.createPeriod((String)readValueSlot(PERIOD_INDEX, txn));
    }

    @Override
    public boolean isValid() {return true;}

    @Override
    public SliceElementContainer getContainer() {return new PeriodSliceElementContainer(getValue());}

    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        LNElement xml = new LNElement(elementName);
        // The dimension type is written as a constant, giving the same dimensionType attribute
        // that IdentifiableSliceElement writes.
        xml.setAttribute("dimensionType", XMLUtil.toString(DimensionType.PERIOD.name()));
        xml.setAttribute("persistentPeriod", XMLUtil.toString((String)readValueSlot(PERIOD_INDEX, txn)));
        return xml;
    }

    @Override
    public void setValue(Object value, KillingVetoer killingVetoer) {
        // Bridge for the generic SliceElement signature; an argument that is not a Period fails
        // with ClassCastException.
        setValue((Period) value, killingVetoer);
    }

    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.persistentPeriod;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object fieldValue) {
        switch (index) {
            case 0:
                this.persistentPeriod = (String) fieldValue;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // One persistent field, matching PERIOD_INDEX.
        return 1;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "persistentPeriod";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        // The single field is not kept in swap data.
        switch (index) {
            case 0:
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
     * Constructors for the persistence framework; they write no slot themselves.
     */
    public PeriodSliceElement(LogConstructorElement element) {
        super(element);
    }

    public PeriodSliceElement(InstanceConstructorElement element) {
        super(element);
    }
}
