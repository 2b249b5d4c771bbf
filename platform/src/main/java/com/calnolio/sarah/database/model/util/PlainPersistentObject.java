/*
 * Holds one arbitrary value in slot 0 of a persistent object and offers it as a
 * SimplePersistentObject. The constructor writes and getValue reads through the change manager of
 * the current transaction. The _ln_ methods map index 0 to the raw field named "value" and reject
 * any other index with IllegalStateException.
 */
package com.calnolio.sarah.database.model.util;

import com.calnolio.identifiable.database.model.util.SimplePersistentObject;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * A value held by a persistent object.
 */
public class PlainPersistentObject extends DefaultPersistentObject implements DefaultObjectGraphMember, SimplePersistentObject {

	private Object value;

	public PlainPersistentObject(@NotNull Object value) {
		Transaction txn = Transaction.current();
		// Writes slot 0 through the change manager of the current transaction, so it must run
		// inside one.
		_ln_getChangeManager(txn).setFieldValue(this, 0, value, txn);
	}

	public PlainPersistentObject(LogConstructorElement element) {
		super(element);
	}

	public PlainPersistentObject(InstanceConstructorElement element) {
		super(element);
	}

	private Object read() {
		// Reads slot 0 through the change manager under the current transaction, not the raw
		// field.
		return _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	/** The wrapped value: a persistent object or a plain (immutable) value. */
	@Override
	public Object getValue() {
		return read();
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return value;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		// this.value is needed because the parameter shadows the field.
		this.value = value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "value";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
