/*
 * Records a killed business event for an audit-trail notification. The superclass wrapper holds
 * the event itself, and one extra persistent field holds a wrapper of the financial area the event
 * belonged to. An instance is built either from a live BusinessEvent or from an LNElement read
 * back from XML. Both paths store the area wrapper through the current transaction's change
 * manager, and every reader fetches it the same way. The _ln_ methods expose the fields by index:
 * indices 0 and 1 go to the superclass and index 2 is this class's area field.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.summa.database.model.businessevent.BusinessEvent;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

/**
    used to reference a killed BusinessEvent within an audittrail-eventnotification
*/
public class KilledBusinessEventWrapper extends KillableIdentifiableWrapper implements DefaultObjectGraphMember {

    //wrapper of the FinancialArea of the killed BE
    private KillableIdentifiableWrapper accountingAreaWrapper;

    /**
     * Relative index of the area field; getAccountingArea and setAccountingArea add 2, so 0
     * addresses slot 2, the accountingAreaWrapper case in the _ln_ switches.
     */
    private static int accountingAreaIndex = 0;
    private static int secondIndex = 1;

    /**
        creates a new KilledBusinessEventWrapper from the BusinessEvent to be killed
    */
    public KilledBusinessEventWrapper(BusinessEvent killableBusinessEvent) {
        super(killableBusinessEvent);

        // Needs a current transaction, because the area is written through that transaction's
        // change manager rather than assigned to the field directly.
        Transaction txn = Transaction.current();
        // The event's financial area is wrapped in its own KillableIdentifiableWrapper, so its
        // name and link are read from that wrapper later.
        setAccountingArea(new KillableIdentifiableWrapper(killableBusinessEvent.getFinancialArea()), accountingAreaIndex, txn);
    }

    /**
        recreates a KilledBusinessEventWrapper from its LNXMLElement
    */
    public KilledBusinessEventWrapper(LNElement lnElement) {
        super(lnElement);

        // Restores the area from the child element that getLNXMLElement adds, so both sides must
        // agree on the element name.
        readAccountingAreaFromElement(lnElement);
    }

    /**
        @return the link to the FinancialArea of the BusinessEvent or null if the FinancialArea was deleted
    */
    public String createAccountingAreaLinkOrNull() {
        Transaction txn = Transaction.current();
        // The cast relies on slot 2 holding a KillableIdentifiableWrapper, which both the
        // BusinessEvent and LNElement constructors set.
        return ((KillableIdentifiableWrapper)getAccountingArea(accountingAreaIndex, txn)).createLinkOrNull();
    }

    /**
        @return the name of the FinancialArea the BusinessEvent belongs to
    */
    public String getAccountingAreaName() {
        Transaction txn = Transaction.current();
        return ((KillableIdentifiableWrapper)getAccountingArea(accountingAreaIndex, txn)).getName();
    }

    /**
        @return the link to the BusinessEvent
    */
    public String createBusinessEventLinkOrNull() {
        // The killed event is the object wrapped by the superclass, so the event's link and name
        // come straight from super.
        return super.createLinkOrNull();
    }

    /**
        @return the name of the BusinessEvent
    */
    public String getBusinessEventName() {
        return super.getName();
    }

    /**
        serializer
    */
    public LNElement getLNXMLElement(String s) {
        Transaction txn = Transaction.current();
        LNElement le = super.getLNXMLElement(s);
        // The area is nested as a child named "LegalEntityWrapper"; readAccountingAreaFromElement
        // looks up the same name, so renaming one breaks deserialization.
        le.addChild( ((KillableIdentifiableWrapper)getAccountingArea(accountingAreaIndex, txn)).getLNXMLElement("LegalEntityWrapper") );
        return le;
    }

    /**
        deserializer helper for accountingAreaWrapper
    */
    private void readAccountingAreaFromElement(LNElement lnElement) {
        Transaction txn = Transaction.current();
        LNElement legalEntityWrapperElement = lnElement.getChild("LegalEntityWrapper");
        setAccountingArea(new KillableIdentifiableWrapper(legalEntityWrapperElement), accountingAreaIndex, txn);
        // Listeners are notified only after the area slot has been set from the element.
        fireListenerModified();
    }

    public Object _ln_getFieldValue  (int i) {
        try {
            // Indices below 2 belong to the superclass; any IllegalStateException it throws is
            // passed on through unwrapState.
            if (i < 2)
                return  super._ln_getFieldValue(i);
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        try {
            // Subtracting 2 numbers this class's own fields from 0; only case 0 exists, so for
            // example i = 3 falls through to "wrong index: 3".
            switch(i - 2) {           
                case 0:
                    return accountingAreaWrapper;
                default: break;
            }
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public void        _ln_setFieldValue (int i, Object value) {
        try {
            if (i < 2)
                { super._ln_setFieldValue(i, value); return; }
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        try {
            switch(i - 2) { 
                case 0:
                    // Unchecked cast: a value of any other type throws ClassCastException.
                    accountingAreaWrapper = (com.calnolio.summa.database.model.businessevent.audittrail.KillableIdentifiableWrapper) value;
                    return;
                default: break;
            }
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        throw new IllegalStateException("wrong index: " + i);
    }
    /**
     * Three fields are the superclass's two plus the one area field; this count must grow together
     * with the switch cases.
     */
    public int _ln_getFieldCount() { return 3; }
    public String _ln_getFieldName(int i) {
        try {
            if (i < 2)
                return  super._ln_getFieldName(i);
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        try {
            switch(i - 2) {
                case 0:
                    return "accountingAreaWrapper";
                default: break;
            }
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        throw new IllegalStateException("wrong index: " + i);
    }
    public boolean _ln_isSwappedField (int i) {
        try {
            if (i < 2)
                return super._ln_isSwappedField(i);
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        try {
            switch(i - 2) {
                case 0:
                    // The area field is not a swapped field.
                    return false;
                default: break;
            }
        }
        catch (IllegalStateException ise) {
            throw unwrapState(ise);
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object getAccountingArea(int index,
                               Transaction    dbTransaction) {
        // Adding 2 skips the superclass's fields, so accountingAreaIndex 0 reads slot 2.
        return this._ln_getChangeManager(dbTransaction).getFieldValue((ln.imdb.snapshot.api.DefaultObjectGraphMember)this, index+2, dbTransaction);
    }

    private void setAccountingArea(Object holder,
                                   int index,
                                   Transaction    dbTransaction) {
        this._ln_getChangeManager(dbTransaction).setFieldValue((ln.imdb.snapshot.api.DefaultObjectGraphMember)this, index+2, holder, dbTransaction);
    }

    // support for swapped synthesized fields
    private Object readSwapField   (int i, Transaction txn) {
        return txn.readSwapData(this, i+super._ln_getFieldCount());
    }

    private void   writeSwapField  (Object value, int i, Transaction txn) {
        txn.writeSwapData(this, i+super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These two constructors only delegate to the superclass; unlike the other two, they do not
     * set the area slot.
     */
    public KilledBusinessEventWrapper(LogConstructorElement lce) {
        super(lce);
    }

    public KilledBusinessEventWrapper(InstanceConstructorElement ice) {
        super(ice);
    }

    /**
     * Returns the exception unchanged, so each catch block rethrows the original
     * IllegalStateException.
     */
    static private IllegalStateException unwrapState (IllegalStateException ise) {
        return ise;
    }
}
