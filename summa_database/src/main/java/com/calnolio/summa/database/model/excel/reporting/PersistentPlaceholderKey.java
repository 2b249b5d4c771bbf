/*
 * Stores a placeholder key, made of a byte type and an optional name, as a transactional
 * persistent object and converts it to and from ExcelReportingPlaceholderKey and an LNElement. It
 * serves as the key of the placeholder value maps in node configs, so equals and hashCode compare
 * the stored type and name. Fields are reached through the current Transaction's change manager,
 * and the _ln_ methods expose them by index.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class PersistentPlaceholderKey extends DefaultPersistentObject implements DefaultObjectGraphMember {
	private byte type;
	private String name;
	
	public PersistentPlaceholderKey(ExcelReportingPlaceholderKey xrKey) {
		Transaction transaction = Transaction.current();
		setField(xrKey.getType(), typeIndex, transaction);
		setField(xrKey.getName(), nameIndex, transaction);
	}
	
	/**
	 * This constructor reads type and name from XML attributes; importXML fetches the current
	 * transaction itself.
	 */
	public PersistentPlaceholderKey(LNElement xml) {
		importXML(xml);
	}
	
	/**
	 * Produces a new container with the same type and name as this key.
	 */
	public ExcelReportingPlaceholderKey createContainer() {
		Transaction transaction = Transaction.current();
		return new ExcelReportingPlaceholderKey((byte) getField(typeIndex, transaction), (String) getField(nameIndex, transaction));
	}
	
	byte getType() {
		Transaction transaction = Transaction.current();
		return (byte) getField(typeIndex, transaction);
	}
	
	@Override
	public boolean equals(Object o) {
		// Two keys are equal when their types match and their names are equal, with two null names
		// counting as equal; both sides are read in the current transaction.
		Transaction transaction = Transaction.current();
		if (this == o) {
			return true;
		}
		if (!(o instanceof PersistentPlaceholderKey)) {
			return false;
		}
		PersistentPlaceholderKey other = (PersistentPlaceholderKey) o;
		return (byte) getField(typeIndex, transaction) == (byte) other.getField(typeIndex, transaction)
				&& ((String) getField(nameIndex, transaction) == null 
					? ((String) other.getField(nameIndex, transaction) == null)
					: ((String) getField(nameIndex, transaction)).equals((String) other.getField(nameIndex, transaction)));
	}
	
	@Override
	public int hashCode() {
		// This agrees with equals: 29 times the type plus the name's hash, or 0 for a null name.
		// For example, type 2 with no name gives 58.
		Transaction transaction = Transaction.current();
		return 29 * (byte) getField(typeIndex, transaction) + ((String) getField(nameIndex, transaction) == null ? 0 : ((String) getField(nameIndex, transaction)).hashCode());
	}
	
	/**
	 * Returns a non-persistent LNElement instance representing the persistent object.
	 * The provided name can be used as tag name and LNElement object name, e.g. "ExcelReportNodesUserConfig".
	 * If a persistent object references other persistent objects, the method getXMLElement should be called
	 * for each referenced object.
	 * @param name Name to be used as tag and object name in the LNElement representation
	 * @return LNElement instance representing the persistent object
	 */
	@Override
	public LNElement getXMLElement(String name) {
		Transaction transaction = Transaction.current();
		LNElement elem = new LNElement(name);
		// The name attribute is omitted when the name is null, and importXML turns that absence
		// back into a null name.
		elem.setAttribute("type", XMLUtil.toString((byte) getField(typeIndex, transaction)));
		if ((String) getField(nameIndex, transaction) != null) {
			elem.setAttribute("name", XMLUtil.toString((String) getField(nameIndex, transaction)));
		}
		return elem;
	}
	
	private void importXML(LNElement xml) {
		Transaction transaction = Transaction.current();
		// type is read with no fallback value, while name is optional.
		setField(XMLUtil.getByte(xml, "type"), typeIndex, transaction);
		if (XMLUtil.containsAttribute(xml, "name")) {
			setField(XMLUtil.getString(xml, "name"), nameIndex, transaction);
		} else {
			setField(null, nameIndex, transaction);
		}
	}
	
	/**
	 * These field indices match the cases in the _ln_ switches, and _ln_getFieldCount returns 2 to
	 * match.
	 */
	private static final int typeIndex = 0;
	private static final int nameIndex = 1;

	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return type;
			case 1:
				return name;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				// Unboxes a Byte; type is a primitive and cannot hold null, unlike name.
				type = (Byte) value;
				return;
			case 1:
				name = (String) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "type";
			case 1:
				return "name";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	// field values are read and written through the change manager of the transaction
	private Object getField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void setField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}

	/**
	 * Swap slots are offset by the superclass's field count; neither field here is swapped.
	 */
	private Object readSwapField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * These constructors pass the element to the superclass and set no fields.
	 */
	public PersistentPlaceholderKey(LogConstructorElement element) {
		super(element);
	}

	public PersistentPlaceholderKey(InstanceConstructorElement element) {
		super(element);
	}
}
