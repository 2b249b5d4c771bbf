/*
 * Holds the ten contact fields of one user in a single array, each at the index of its name in
 * FIELDS. Getters and setters go through the change manager of the open transaction, or of none
 * when no transaction is open, and the _ln_ methods give that manager direct access to the array
 * slots. Text setters turn null into an empty string; only the salutation may be set to null.
 */
package com.calnolio.user.database.model;

import com.calnolio.user.shared.misc.UserKeys;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * The contact details of a user. Changes are undone on rollback.
 */
public class UserContactDetails extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * The order fixes each index used below: 0 is the title, 1 the salutation and 9 the e-mail
	 * address. The field count and the index check both follow the array's length.
	 */
	private static final String[] FIELDS = { "title", "salutation", "firstName", "lastName", "company", "address",
			"position", "department", "phone", "eMail" };

	private final Object[] values = new Object[FIELDS.length];

	/**
	 * Starts every text field as an empty string, then resets slot 1 to null because the
	 * salutation is not text.
	 */
	public UserContactDetails() {
		for (int i = 0; i < values.length; i++) {
			values[i] = "";
		}
		values[1] = null;
	}

	/**
	 * Unlike the no-argument constructor, this one does not fill the slots with empty strings.
	 */
	public UserContactDetails(LogConstructorElement element) {
		super(element);
	}

	public UserContactDetails(InstanceConstructorElement element) {
		super(element);
	}

	private Object get(int index) {
		Transaction txn = Transaction.containsTransaction() ? Transaction.current() : null;
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void set(int index, Object value) {
		Transaction txn = Transaction.containsTransaction() ? Transaction.current() : null;
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}

	/**
	 * Maps null to an empty string, so setLastName(null) stores "" and getLastName then returns ""
	 * rather than null.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	public String getTitle() {
		return (String) get(0);
	}

	public void setTitle(String title) {
		set(0, text(title));
	}

	public UserKeys.DPSectionParams.Salutation getSalutation() {
		return (UserKeys.DPSectionParams.Salutation) get(1);
	}

	/**
	 * The salutation is stored as given, null included.
	 */
	public void setSalutation(UserKeys.DPSectionParams.Salutation salutation) {
		set(1, salutation);
	}

	public String getFirstName() {
		return (String) get(2);
	}

	public void setFirstName(String firstName) {
		set(2, text(firstName));
	}

	public String getLastName() {
		return (String) get(3);
	}

	public void setLastName(String lastName) {
		set(3, text(lastName));
	}

	public String getCompany() {
		return (String) get(4);
	}

	public void setCompany(String company) {
		set(4, text(company));
	}

	public String getAddress() {
		return (String) get(5);
	}

	public void setAddress(String address) {
		set(5, text(address));
	}

	public String getPosition() {
		return (String) get(6);
	}

	public void setPosition(String position) {
		set(6, text(position));
	}

	public String getDepartment() {
		return (String) get(7);
	}

	public void setDepartment(String department) {
		set(7, text(department));
	}

	public String getPhone() {
		return (String) get(8);
	}

	public void setPhone(String phone) {
		set(8, text(phone));
	}

	public String getEMail() {
		return (String) get(9);
	}

	public void setEMail(String eMail) {
		set(9, text(eMail));
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELDS.length;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		check(i);
		return values[i];
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		check(i);
		values[i] = o;
	}

	@Override
	public String _ln_getFieldName(int i) {
		check(i);
		return FIELDS[i];
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		check(i);
		return false;
	}

	/**
	 * Shared by every _ln_ method: any index outside 0 to 9 throws IllegalStateException.
	 */
	private static void check(int i) {
		if (i < 0 || i >= FIELDS.length) {
			throw new IllegalStateException("wrong index: " + i);
		}
	}
}
