/*
 * Persistent in-memory database object that stores SMTP connection settings. Host, port,
 * encryption type name and user are transactional fields, and the password is held in a
 * PersistentOTPEncryptedString. Values go in and come out as SMTPConnectionData and are read and
 * written through the change manager of the current transaction, so the constructors and
 * getSMTPConnectionData need an active transaction. The _ln_ methods expose the raw fields by
 * index to the persistence framework. XML export goes through the same SMTPConnectionData
 * conversion.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.lisa.datawrapper.data.SMTPConnectionData;
import com.calnolio.sarah.database.misc.PersistentOTPEncryptedString;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

@Persistent
public class PersistentSMTPConfiguration extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private String host;
	private int port;
	private String encryptionType;
	private String user;
	private PersistentOTPEncryptedString password;
	
	/**
	 * These are the field slots used with getField and setField. Each must equal the matching case
	 * in the _ln_ switches; for example, portIndex is 1 and case 1 is port.
	 */
	private static int hostIndex = 0;
	private static int portIndex = hostIndex + 1;
	private static int encryptionTypeIndex = portIndex + 1;
	private static int userIndex = encryptionTypeIndex + 1;
	private static int passwordIndex = userIndex + 1;
	/**
	 * Equals 5, the same count that _ln_getFieldCount returns.
	 */
	private static int spareIndex = passwordIndex + 1;
	
	public PersistentSMTPConfiguration(SMTPConnectionData data) {
		super();
		
		Transaction txn = Transaction.current();

		// The password holder must exist before password.set is called below.
		password = new PersistentOTPEncryptedString();
		
		setField(data.getHost(), hostIndex, txn);
		setField(data.getPort(), portIndex, txn);
		// The enum is stored by name and turned back with valueOf on read, so renaming a constant
		// would make stored values fail to load.
		setField(data.getEncryptionType().name(), encryptionTypeIndex, txn);
		setField(data.getUser(), userIndex, txn);
		password.set(data.getPassword());
	}
	
	/**
	 * The XML is parsed into SMTPConnectionData first, so both construction routes share one path.
	 */
	public PersistentSMTPConfiguration(LNElement xml) {
		this(new SMTPConnectionData(xml));
	}
	
	public SMTPConnectionData getSMTPConnectionData() {
		Transaction txn = Transaction.current();
		
		// The (int) cast unboxes the Integer that _ln_setFieldValue stores for the port.
		return new SMTPConnectionData(
				(String)getField(hostIndex, txn),
				(int)getField(portIndex, txn),
				SMTPConnectionData.EncryptionType.valueOf((String)getField(encryptionTypeIndex, txn)),
				(String)getField(userIndex, txn),
				password.get()
				);
	}

	/**
	 * Framework constructors delegate fully to the superclass and set no fields here.
	 */
	public PersistentSMTPConfiguration(LogConstructorElement e) {
		super(e);
	}

	public PersistentSMTPConfiguration(InstanceConstructorElement e) {
		super(e);
	}

	public Object _ln_getFieldValue(int fieldIndex) {
		switch (fieldIndex) {
		case 0 : return           host;
		case 1 : return           port;
		case 2 : return   encryptionType;
		case 3 : return           user;
		case 4 : return           password;
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	public void _ln_setFieldValue(int fieldIndex, Object value) {
		switch (fieldIndex) {
		case 0 : host           = (String)value;                                          return;
		case 1 : port           = (java.lang.Integer)value;                               return;
		case 2 : encryptionType   = (String)value;                                          return;
		case 3 : user           = (String)value;                                          return;
		case 4 : password       = (PersistentOTPEncryptedString)value;                                          return;
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must equal the number of switch cases, which is five here.
		return 5;
	}

	public String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
		case 0 : return "host";
		case 1 : return "port";
		case 2 : return "encryptionType";
		case 3 : return "user";
		case 4 : return "password";
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * Every field reports false, so none is kept in swap storage.
	 */
	public boolean _ln_isSwappedField(int fieldIndex) {
		switch (fieldIndex) {
		case 0 : return false;
		case 1 : return false;
		case 2 : return false;
		case 3 : return false;
		case 4 : return false;
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * Regular field slots start at offset 0. Swap slots, by contrast, are offset by the superclass
	 * field count.
	 */
	private Object getField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
	}
	
	private void setField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
	}

	/**
	 * Swap slots come after the superclass fields. For example, with two superclass fields, index
	 * 1 maps to slot 3.
	 */
	private Object readSwap(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwap(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	@Override
	public LNElement getXMLElement(String nodeName) {
		// The current values are read first, so an active transaction is needed.
		return getSMTPConnectionData().getXMLElement(nodeName, false);
	}
}
