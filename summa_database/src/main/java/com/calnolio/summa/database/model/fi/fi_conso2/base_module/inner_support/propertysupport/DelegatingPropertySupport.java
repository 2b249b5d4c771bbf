/*
 * Supplies row format and symbol for a reference by forwarding to a ReferenceTarget, which is its
 * only persistent field, so the getters return whatever the target reports at the time of the
 * call. The row format and symbol setters ignore their input, and setTarget is the only method
 * that changes state. When saved, the element carries only the target's object ID as targetOID.
 * Loading turns that ID back into an object through XMLRestoreContext, so it depends on the target
 * being resolvable in that context.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;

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

public class DelegatingPropertySupport extends DefaultPersistentObject implements
        ReferencePropertySupport, DefaultObjectGraphMember {

    private ReferenceTarget target;

    private static int targetIndex = 0;
    private static int unusedIndex = 1;

    /**
     * The target reference itself is stored, so later changes to that target show up through the
     * getters.
     */
    public DelegatingPropertySupport(ReferenceTarget target) {
        Transaction txn = Transaction.current();
        writeField(target, targetIndex, txn);
    }

    /**
     * Factory.createFromXMLElement calls this for the "delegate" property type.
     */
    protected DelegatingPropertySupport(LNElement xml) {
        loadFromXMLElement(xml);
    }

    @Override
    public int getRowFormatID() {
        Transaction txn = Transaction.current();
        // The target is read in the current transaction on every call, and nothing is cached here.
        return ((ReferenceTarget) readField(targetIndex, txn)).getRowFormatID();
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        Transaction txn = Transaction.current();
        return ((ReferenceTarget) readField(targetIndex, txn)).getSymbol();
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
        // The copy points at the same target object rather than a duplicate of it, so both
        // supports follow that one target.
        return new DelegatingPropertySupport((ReferenceTarget) readField(targetIndex, txn));
    }

    /**
     * Replaces the target this support delegates to.
     * 
     * @param target
     *            the new target
     */
    public void setTarget(ReferenceTarget target) {
        Transaction txn = Transaction.current();
        writeField(target, targetIndex, txn);
    }

    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        LNElement xml = ReferencePropertySupport.Factory.getLNElement(elementName, this);
        xml.setAttribute("propertyType", "delegate");
        // Only the target's object ID is written. Name, symbol and row format are left out because
        // they are taken from the target when read.
        xml.setAttribute("targetOID",
                XMLUtil.toString(((ReferenceTarget) readField(targetIndex, txn)).getObjectID()));
        return xml;
    }

    private void loadFromXMLElement(LNElement xml) {
        Transaction txn = Transaction.current();
        // Resolves the targetOID attribute to an object and casts it, so the object found there
        // must be a ReferenceTarget.
        writeField((ReferenceTarget) XMLRestoreContext.getIdentifiableThrowRuntimeException(xml,
                "targetOID"), targetIndex, txn);
    }

    // Raw field access used by the persistence layer
    public Object _ln_getFieldValue(int index) {
        // Index 0 is targetIndex; any other index throws.
        switch (index) {
            case 0:
                return target;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                target = (ReferenceTarget) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of indices that the _ln_ switch methods accept.
        return 1;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "target";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction txn) {
        // The value is read through the change manager for txn, not from the plain target field.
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
     * Both element constructors pass straight to DefaultPersistentObject without writing the
     * target.
     */
    public DelegatingPropertySupport(LogConstructorElement element) {
        super(element);
    }

    public DelegatingPropertySupport(InstanceConstructorElement element) {
        super(element);
    }

}
