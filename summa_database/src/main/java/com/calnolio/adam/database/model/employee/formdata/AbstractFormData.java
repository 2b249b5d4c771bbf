package com.calnolio.adam.database.model.employee.formdata;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Provides default behavior for form data components.
 */
public abstract class AbstractFormData extends DefaultPersistentObject implements XMLAndPanelData,
		DefaultObjectGraphMember {

	
	/**
	 * Key prefix for the form fields used by this data.
	 */
	private String keyPrefix;
	
	
	/**
	 * The object that owns this instance. Used to create PersistentMediaDocuments that
	 * are owned by the same object.
	 */
	private long ownerObjectID;
	
	/**
	 * Indices of the persistent fields, relative to this class.
	 */
	private static int KEY_PREFIX_INDEX = 0;
	private static int OWNER_INDEX = 1;
	private static int FIELD_COUNT = 2;
	
	
	
	/**
	 * Used by the subclasses to determine their keys.
	 */
	protected AbstractFormData(String keyPrefix, long ownerObjectID) {
		// Writing the owner ID needs a current transaction.
		Transaction tx = Transaction.current();
		// The prefix is assigned to the field itself, while the owner ID goes through the
		// transaction's change manager.
		this.keyPrefix = keyPrefix;
		writeField(Long.valueOf(ownerObjectID), OWNER_INDEX, tx);
	}
	
	/**
	 * Used by the subclasses for reading themselves from an XML element.
	 */
	protected AbstractFormData(LNElement element, long ownerObjectID) {
		Transaction tx = Transaction.current();
		// Reads the "key" attribute that getXMLElement writes, so a saved card keeps its prefix.
		this.keyPrefix = XMLUtil.getString(element, "key");
		writeField(Long.valueOf(ownerObjectID), OWNER_INDEX, tx);
	}
	
	

	@Override
	public LNElement getXMLElement(String tagName) {
		LNElement re = new LNElement(tagName);
		re.setAttribute("key", keyPrefix);
		return re;
	}
	
	

	/**
	 * No-op here. Subclasses call super first and then add their own entries.
	 */
	@Override
	public void fillPanelData(Map<String, Object> form) {
		// to be overriden
	}
	
	@Override
	public void updateByPanelData(Map<String, Object> form) {
		// to be overriden
	}
	
	
	/**
	 * Builds a form field key by prepending the key prefix.
	 */
	protected final String key(String id) {
		// No separator is added, so the prefix "training" and the id "_agreement" give
		// "training_agreement". Subclasses put the underscore in the id.
		return keyPrefix + id;
	}
	
	/**
	 * Gets the ID of the owner.
	 */
	protected final long getOwnerObjectID() {
		Transaction tx = Transaction.current();
		// Unboxes the stored Long, which both prefix and XML constructors write.
		return ((Long)readField(OWNER_INDEX, tx)).longValue();
	}
	
	
	/**
	 * Slot 0 is keyPrefix and slot 1 is the owner ID. Subclasses pass any index below 2 to this
	 * class and number their own slots from 2.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return keyPrefix;
			case 1:
				return ownerObjectID;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				keyPrefix = (String) value;
				return;
			case 1:
				ownerObjectID = (Long) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public int _ln_getFieldCount() {
		// Must match the cases in the switches above. Subclasses use 2 as the offset of their
		// first slot.
		return 2;
	}
	
	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "keyPrefix";
			case 1:
				return "ownerObjectID";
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
	
	
	/**
	 * Reads a field of this class through the change manager of the transaction.
	 */
	private Object readField(int index, Transaction tx) {
		// The offset is 0 because this class holds the first slots of the object.
		return _ln_getChangeManager(tx).getFieldValue(this, index + 0, tx);
	}
	
	/**
	 * Writes a field of this class through the change manager of the transaction.
	 */
	private void writeField(Object value, int index, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, index + 0, value, tx);
	}
	
	private Object readSwapField(int index, Transaction tx) {
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int index, Transaction tx) {
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
	
	
	public AbstractFormData(LogConstructorElement element) {
		super(element);
	}
	
	public AbstractFormData(InstanceConstructorElement element) {
		super(element);
	}
	
}
