/*
 * Persistent description of one consolidation process status check, holding a name and a byte
 * check type in transactional storage. The check type is never read or written through the field
 * directly: readCheckType and writeCheckType go through the current Transaction's change manager
 * at slot 3. The _ln_ accessor methods map that slot back onto checkType and hand slots 0 to 2 to
 * the superclass. Instances are filled either from a client container (updateByContainer) or from
 * an XML element (initByXMLElement). They are exported with getLNXMLElement, which writes the same
 * checkType attribute the XML import reads. Subclasses supply the position model local name and
 * the container.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.sarah.database.model.listener.SarahCustomKillingVetoerMessage;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigElementContainer;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Database object specifying a check operation of a consolidation process status configuration.
 * 
 */
public abstract class ConsolidationProcessStatusConfigElement extends DefaultIdentifiable implements KillingVetoer,
        SarahCustomKillingVetoerMessage, DefaultObjectGraphMember {

    /**
     * Check type of the zero balance check.
     */
    public static byte ZERO_BALANCE_CHECK = 1;

    /**
     * Check type of the balance check of beneficiaries and parents.
     */
    public static byte BEN_PARENT_BALANCE_CHECK = 2;

    /**
     * The check type (by default ZERO_BALANCE_CHECK)
     */
    private byte checkType;

    /**
     * Get the type of check (see the {@link ConsolidationProcessStatusConfigElement#ZERO_BALANCE_CHECK} and
     * {@link ConsolidationProcessStatusConfigElement#BEN_PARENT_BALANCE_CHECK}).
     */
    public byte getCheckType() {
        // Goes through the transaction's change manager, like every other check type access here,
        // instead of returning the checkType field.
        Transaction tran = Transaction.current();
        return readCheckType(tran);
    }

    @Override
    public String toString() {
        // The text is the display form of the name data, so it depends on the active display
        // format context rather than on the check type.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @NotNull
    public abstract NameData getPositionModelLocalName();

    /**
     * update the object with the given updated container fetched from the client.
     * 
     * @param c the updated container
     */
    protected void updateByContainer(ConsolidationProcessStatusConfigElementContainer c) {
        // Both values come from the client container; the check type is stored through the current
        // transaction, like every other write here.
        Transaction trans = Transaction.current();
        setName(c.getName());
        writeCheckType(c.getCheckType(), trans);
    }

    abstract ConsolidationProcessStatusConfigElementContainer createContainer();

    /**
     * Initializes the object from the given xml element.
     * 
     * @param element xml element
     */
    protected void initByXMLElement(LNElement element) {
        Transaction trans = Transaction.current();
        setName(extractNameData(element));
        // Reads the same checkType attribute that getLNXMLElement writes, so an exported element
        // can be imported again.
        writeCheckType(XMLUtil.getByte(element, "checkType"), trans);
    }

    /**
     * transform the state of a business event element to a xml element
     * 
     * @param identifier name of element xml tag
     * @return a xml tag element with exported state
     */
    public LNElement getLNXMLElement(String identifier) {
        Transaction t = Transaction.current();
        LNElement result = new LNElement(identifier);
        // The name is stored as an XML encoding of the full name data, not as plain text.
        result.setAttribute("nameData", Encodings.encodeToXML(getNameData()));
        result.setAttribute("checkType", XMLUtil.toString(readCheckType(t)));
        return result;
    }
    
    private byte readCheckType(Transaction t) {
        // Slots 0 to 2 belong to the superclass, so checkTypeIndex 0 plus 3 gives slot 3, which
        // _ln_getFieldValue maps to checkType. The stored Object must be a Byte for the cast and
        // unboxing to succeed.
        return (Byte) _ln_getChangeManager(t).getFieldValue(this, checkTypeIndex + 3, t);
    }
    
    private void writeCheckType(byte value, Transaction t) {
        // The value is boxed because the change manager stores Objects; _ln_setFieldValue later
        // casts it back to Byte.
        _ln_getChangeManager(t).setFieldValue(this, checkTypeIndex + 3, Byte.valueOf(value), t);
    }

    /**
     * Position of checkType relative to this class's own fields, before the superclass offset of 3
     * is added.
     */
    private static int checkTypeIndex = 0;
    private static int alternateIndex = checkTypeIndex + 1;

    public ConsolidationProcessStatusConfigElement() {
        super();
        {
            Transaction trans = Transaction.current();
            // The default is 1, the value of ZERO_BALANCE_CHECK, which gives the default named in
            // the field comment.
            byte x = 1;
            writeCheckType(x, trans);
        }
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        // Indices 0 to 2 are the superclass's fields; only index 3 is handled here.
        if (i < 3) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 3) {
            case 0:
                return checkType;
            default:
                break;
        }
        // Reached for any index above 3, since this class adds exactly one field.
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object value) {
        if (i < 3) {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (i - 3) {
            case 0:
                // The value must be a Byte; any other type fails the cast.
                checkType = (Byte) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // Three inherited fields plus checkType.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 3) {
            return super._ln_getFieldName(i);
        }
        switch (i - 3) {
            case 0:
                return "checkType";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 3) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 3) {
            case 0:
                // checkType is kept inline and has no swap data.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readSwapData(int index, Transaction t) {
        // Swap indices are shifted by the superclass field count, so index 0 here lands after the
        // inherited fields.
        return t.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapData(Object value, int index, Transaction t) {
        t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Unlike the no-argument constructor, this one and the next do not write the default check
     * type; they only pass the element to the superclass.
     */
    public ConsolidationProcessStatusConfigElement(LogConstructorElement element) {
        super(element);
    }

    public ConsolidationProcessStatusConfigElement(InstanceConstructorElement element) {
        super(element);
    }

}
