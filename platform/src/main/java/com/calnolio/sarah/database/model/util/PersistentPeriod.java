/*
 * Wraps one Period in a persistent object with a single slot, index 0. The constructor and read()
 * go through the change manager of the current transaction, while the _ln_ overrides give raw
 * access to the backing field by slot index. Any index other than 0 throws IllegalStateException.
 */
package com.calnolio.sarah.database.model.util;

import com.calnolio.lisa.time.Period;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * A period as a persistent object.
 */
public class PersistentPeriod extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private Period period;

	/**
	 * Stores the period by writing slot 0 through the change manager, so a current transaction
	 * must exist.
	 */
	public PersistentPeriod(@NotNull Period period) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, period, txn);
	}

	public PersistentPeriod(LogConstructorElement element) {
		super(element);
	}

	public PersistentPeriod(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Every read goes through the change manager of the current transaction rather than the field.
	 */
	private Period read() {
		return (Period) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	/** The period as a plain (serializable) value. */
	@NotNull
	public Period makeSerializable() {
		return read();
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" when slot 0 holds no value.
		return String.valueOf(read());
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return period;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		period = (Period) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "period";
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
