/*
 * Stores one owner reference for a currency-support object in the object's field slots, reading
 * and writing it through the transaction's change manager. The owner is written once at
 * construction under the current transaction, and getOwner reads it back under whichever
 * transaction is current. The indexed _ln_ accessors expose this single field at index 0, and a
 * subclass numbers its own fields after it. A static check rejects transaction currencies that are
 * not user defined.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport.CurrencySupport;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for entities that shall support currencies
 */
public abstract class AbstractCurrencySupport extends ln.imdb.persistent.DefaultPersistentObject
		implements CurrencySupport, DefaultObjectGraphMember {

	/**
	 * @param owner owner of this currency support
	 */
	public AbstractCurrencySupport(final @NotNull Identifiable owner) {
		super();
		// The owner goes to slot 0 through the change manager, so the write is recorded in the
		// current transaction rather than set directly.
		this.writeField(owner, 0, ln.imdb.txn.Transaction.current());
	}

	public @NotNull Identifiable getOwner() {
		final ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
		// The cast assumes slot 0 holds an Identifiable; any other stored value would raise
		// ClassCastException here.
		return (com.calnolio.identifiable.database.model.Identifiable) this.readField(0, txn);
	}

	/**
	 * Checks that the given transaction currency is user defined.
	 *
	 * @param transactionCurrency transaction currency to check
	 */
	public static void checkUserDefinedTransactionCurrency(
			final @NotNull TransactionCurrency transactionCurrency) {
		if (!transactionCurrency.isUserDefinedTransactionCurrency()) {
			// The message names the currency by its name string to identify the rejected value.
			throw new java.lang.IllegalArgumentException(
					"Given transaction currency '" + transactionCurrency.getNameAsString() + "' is not user defined!");
		}
	}

	//@fields start

	private com.calnolio.identifiable.database.model.Identifiable owner;

	@Override
	public Object _ln_getFieldValue(final int _ln_fieldIndex) {
		// Only index 0 exists here; a subclass forwards indexes below its own offset to this
		// method, and any other index throws.
		switch(_ln_fieldIndex) {
			case 0:
				return this.owner;
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	@Override
	public void _ln_setFieldValue(final int _ln_fieldIndex, final Object _ln_value) {
		switch(_ln_fieldIndex) {
			case 0:
				this.owner = (com.calnolio.identifiable.database.model.Identifiable) _ln_value;
				return;
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	@Override
 	public int _ln_getFieldCount() {
		// A subclass adding one field returns 2 and maps its field to index 1.
		return 1;
	}

	@Override
	public String _ln_getFieldName(int _ln_fieldIndex) {
		switch(_ln_fieldIndex) {
			case 0:
				return "owner";
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	@Override
	public boolean _ln_isSwappedField(final int _ln_fieldIndex) {
		switch(_ln_fieldIndex) {
			case 0:
				// The owner is an ordinary field value, not swap data.
				return false;
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	private static int ownerFieldIndex = 0;

	private Object readField(final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		// The absolute slot is ownerFieldIndex plus the relative index, so readField(0, txn) reads
		// slot 0, the owner.
		return _ln_getChangeManager(_ln_txn).getFieldValue(this, ownerFieldIndex + _ln_fieldIndex, _ln_txn);
	}

	private void writeField(final Object _ln_fieldValue, final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		_ln_getChangeManager(_ln_txn).setFieldValue(this, ownerFieldIndex + _ln_fieldIndex, _ln_fieldValue, _ln_txn);
	}

	private static int ownerSwapIndex = 1;

	private Object readSwapData(final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		// Swap slots are placed after the superclass's field count.
		return _ln_txn.readSwapData(this, _ln_fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapData(final Object _ln_swapData, final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		_ln_txn.writeSwapData(this, _ln_fieldIndex + super._ln_getFieldCount(), (ln.base_data.Data)_ln_swapData);
	}

	//@fields end

	public AbstractCurrencySupport(final LogConstructorElement element) {
		// These restoring constructors only pass through and write no owner.
		super(element);
	}

	public AbstractCurrencySupport(final InstanceConstructorElement element) {
		super(element);
	}

}
