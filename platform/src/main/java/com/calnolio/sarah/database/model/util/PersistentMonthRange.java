/*
 * Stores one MonthRange as a persistent object with a single field, index 0, named monthRange,
 * which is read and written through the current transaction's change manager. The range
 * constructors set that field this way and need a current transaction; the element constructors
 * pass their element to the superclass. Every getter reads the field again through read(). The
 * _ln_ methods describe the field to the persistence framework by index.
 */
package com.calnolio.sarah.database.model.util;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * A month range as a persistent object (the range itself can't change).
 */
public class PersistentMonthRange extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private MonthRange monthRange;

	public PersistentMonthRange(@NotNull MonthRange monthRange) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, monthRange, txn);
	}

	/** The range of the single month. */
	public PersistentMonthRange(@NotNull Month month) {
		// The month is passed as both first and last, so a range built from March covers March
		// through March.
		this(new MonthRange(month, month));
	}

	public PersistentMonthRange(LogConstructorElement element) {
		super(element);
	}

	public PersistentMonthRange(InstanceConstructorElement element) {
		super(element);
	}

	private MonthRange read() {
		return (MonthRange) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	@NotNull
	public MonthRange getMonthRange() {
		return read();
	}

	@NotNull
	public Month getFirstMonth() {
		// Each getter calls read() on its own, so getFirstMonth and getLastMonth each go through
		// the change manager and each need a current transaction.
		return read().getFirstMonth();
	}

	@NotNull
	public Month getLastMonth() {
		return read().getLastMonth();
	}

	@Override
	public String toString() {
		// String.valueOf gives "null" instead of throwing when no range is stored.
		return String.valueOf(read());
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Only index 0 exists; any other index throws IllegalStateException.
		if (index == 0) {
			return monthRange;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		// The cast accepts a MonthRange or null; any other type throws ClassCastException.
		monthRange = (MonthRange) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "monthRange";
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
