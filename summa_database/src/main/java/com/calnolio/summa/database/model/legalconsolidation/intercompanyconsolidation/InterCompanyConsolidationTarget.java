/*
 * Holds one consolidation target, an optional bookable account and a quote, as a persistent object
 * whose two fields are read and written through the change manager of the current transaction. The
 * indexes used by the accessors line up with the cases of the _ln_ field methods, which expose the
 * raw fields by the same numbers. Instances are built from a shared container, by copying another
 * target, from an XML element, or from log and snapshot elements. getXMLElement and
 * initByXMLElement form the XML round trip, where a null account is written as no accountOID
 * attribute.
 */
package com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.shared.container.InterCompanyConsolidationTargetContainer;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent target of an inter-company consolidation, holding an optional {@link BookableAccount}
 * and a quote.
 */
@Persistent
public final class InterCompanyConsolidationTarget extends DefaultPersistentObject implements
                DefaultObjectGraphMember {

    /**
     * Slots passed to readIndexedField and writeIndexedField; they match the switch cases in
     * _ln_getFieldValue and _ln_setFieldValue, where account is 0 and quote is 1.
     */
    private static int accountIndex = 0;
    private static int quoteIndex = 1;
    private static int reservedIndex = 2;

    InterCompanyConsolidationTarget(LNElement element) {
    	initByXMLElement(element);
	}


	InterCompanyConsolidationTarget(InterCompanyConsolidationTargetContainer container) {
        super();

        // Field writes go through the change manager of the current transaction instead of
        // assigning the fields directly.
        final Transaction txn = Transaction.current();

        writeIndexedField(container.getQuote(), quoteIndex, txn);
        
        // The container carries only a reference, so the persistent account is looked up by its
        // object ID; with no account the account field is not written.
        if (container.getAccount() != null) {
        	final IdentifiableManager idMgr = IdentifiableManager.current();
			final BookableAccount account = (BookableAccount) idMgr.getIdentifiableThrowRuntimeException(container.getAccount().getObjectID());
			writeIndexedField(account, accountIndex, txn);
        }
    }

    InterCompanyConsolidationTarget(InterCompanyConsolidationTarget interCompanyConsolidationTarget) {
        super();

        final Transaction txn = Transaction.current();

        // Copies both fields within one transaction; the account reference itself is written to
        // the new target, so both targets point to the same account, or both to null.
        final BookableAccount account = (BookableAccount) interCompanyConsolidationTarget.readIndexedField(
                accountIndex, txn);
        writeIndexedField(account, accountIndex, txn);

        final double quote = ((Double) interCompanyConsolidationTarget.readIndexedField(quoteIndex, txn))
                .doubleValue();
        writeIndexedField(quote, quoteIndex, txn);
    }

    BookableAccount getAccount() {
        final Transaction txn = Transaction.current();

        return (BookableAccount) readIndexedField(accountIndex, txn);
    }

    void setAccount(BookableAccount account) {
        final Transaction txn = Transaction.current();
        writeIndexedField(account, accountIndex, txn);
    }

    double getQuote() {
        final Transaction txn = Transaction.current();

        return ((Double) readIndexedField(quoteIndex, txn)).doubleValue();
    }

    protected void initByXMLElement(LNElement element) {
        final Transaction txn = Transaction.current();

        // The quote is read on every restore, whether or not an account is present.
        final double quote = XMLUtil.getDouble(element, "quote");
        writeIndexedField(quote, quoteIndex, txn);

        // A value of zero or less leaves the account unwritten; a positive value is mapped to the
        // account restored during the legacy import.
        final long accOID = XMLUtil.getLong(element, "accountOID");
        try {
        	if (accOID > 0) {
        		final BookableAccount account = (BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(XMLUtil.getLong(element, "accountOID"));
        		writeIndexedField(account, accountIndex, txn);
        	}
        }
        catch (IllegalStateException e) {
            // unwrap returns its argument, so the original IllegalStateException is rethrown as
            // is.
            throw unwrap(e);
        }
    }

    @Override
    protected LNElement getXMLElement(String tagName) {
        final Transaction txn = Transaction.current();
        LNElement element = new LNElement(tagName);

        try {
        	// The quote attribute is always set, so an element made here carries the value that
        	// initByXMLElement reads back.
        	element.setAttribute("quote", XMLUtil.toString(((Double) readIndexedField(quoteIndex, txn)).doubleValue()));
        	final BookableAccount account = (BookableAccount) readIndexedField(accountIndex, txn);
        	// only write if we have a valid account
        	if (account != null) {
        		element.setAttribute("accountOID", XMLUtil.toString(account.getObjectID()));
        	}
            return element;
        }
        catch (IllegalStateException e) {
            throw unwrap(e);
	
        }
    }

    /**
     * Returns the raw field for an index, boxing the quote as a Double; any index other than 0 or
     * 1 falls through to the IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        try {
            switch (index) {
                case 0:
                    return account;
                case 1:
                    return Double.valueOf(quote);
            }
        }
        catch (IllegalStateException e) {
            throw unwrap(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * For index 1 the value must be a Double, since it is cast and unboxed; any index other than 0
     * or 1 ends in the IllegalStateException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        try {
            switch (index) {
                case 0:
                    account = (BookableAccount) value;
                    return;
                case 1:
                    quote = ((Double) value).doubleValue();
                    return;
            }
        }
        catch (IllegalStateException e) {
            throw unwrap(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // One slot each for account and quote, matching the two switch cases in the _ln_ methods.
        return 1 + 1;
    }

    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
                case 0:
                    return "account";
                case 1:
                    return "quote";
            }
        }
        catch (IllegalStateException e) {
            throw unwrap(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public boolean _ln_isSwappedField(int index) {
        try {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
            }
        }
        catch (IllegalStateException e) {
            throw unwrap(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private BookableAccount account;

    private double quote;

    /**
     * Adds no offset, so the given index is the slot handed to the change manager.
     */
    private Object readIndexedField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeIndexedField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    /**
     * Swap data slots start after the superclass fields, so index 0 here is the first slot past
     * super._ln_getFieldCount().
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Rebuilds an instance from a log element by handing it to the superclass; no field is written
     * here.
     */
    public InterCompanyConsolidationTarget(LogConstructorElement log_element) {
        super(log_element);
    }

    public InterCompanyConsolidationTarget(InstanceConstructorElement inst_element) {
        super(inst_element);
    }

    /**
     * Returns the exception unchanged, so every catch block that calls this rethrows the original
     * IllegalStateException.
     */
    private static IllegalStateException unwrap(IllegalStateException e) {
        return e;
    }
}
