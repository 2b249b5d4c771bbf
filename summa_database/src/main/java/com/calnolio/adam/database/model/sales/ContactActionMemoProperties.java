/*
 * Holds a single persistent long, the object ID of a ContactAction, so a memo can refer to that
 * action. The value is stored in the transactional object store at absolute field index 0, with no
 * inherited fields counted before it. The XML constructor reads the contactActionOID attribute
 * through XMLRestoreContext.getObjectID. getXMLElement writes the same attribute under whatever
 * tag name the caller gives. The ID is set only in a constructor and never changed afterwards.
 */
package com.calnolio.adam.database.model.sales;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * MemoProperties that point to a ContactAction object.
 */
public class ContactActionMemoProperties extends
		DefaultPersistentObject implements MemoProperties, DefaultObjectGraphMember {
	private long contactActionOID;

	// indices of the persistent fields
	private static int CONTACT_ACTION_OID = 0;
	private static int OWN_FIELD_COUNT = 1;

	public ContactActionMemoProperties(long contactActionOID) {
		setContactActionOID(contactActionOID);
	}

	public ContactActionMemoProperties(LNElement xmlElement) {
		// Resolves the stored attribute into an object ID through the restore context instead of
		// parsing it directly.
		setContactActionOID(XMLRestoreContext.getObjectID(xmlElement,
				"contactActionOID"));
	}

	private void setContactActionOID(long oid) {
		writeField(Long.valueOf(oid), CONTACT_ACTION_OID, Transaction.current());
	}

	public long getContactActionOID() {
		return (Long) readField(CONTACT_ACTION_OID, Transaction.current());
	}

	@Override
	public LNElement getXMLElement(String tagName) {
		// Writes only the ID attribute, which is the attribute the XML constructor reads back.
		LNElement xmlElement = new LNElement(tagName);
		xmlElement.setAttribute("contactActionOID",
				XMLUtil.toString(getContactActionOID()));
		return xmlElement;
	}

	public Object _ln_getFieldValue(int index) {
		switch (index) {
		case 0:
			return contactActionOID;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
		case 0:
			contactActionOID = (Long) value;
			return;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// One field, matching OWN_FIELD_COUNT and case 0 in the other _ln_ methods.
		return 1;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
		case 0:
			return "contactActionOID";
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

	private Object readField(int index, Transaction transaction) {
		// The offset is 0 because field index 0 is the first absolute slot.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	private Object readSwapField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public ContactActionMemoProperties(LogConstructorElement element) {
		// Passes only the element to the superclass and sets no ID here.
		super(element);
	}

	public ContactActionMemoProperties(InstanceConstructorElement element) {
		super(element);
	}
}
