/*
 * Stores one transaction category for a persistent object and reads and writes it through the
 * current transaction's change manager instead of through the field directly. A new handler starts
 * with the model's default category. setTransactionCategory lets a subclass reject a change in
 * validate before the write and react to it in transactionCategoryChanged afterwards. The _ln_
 * methods give the persistence layer access to the backing field by index 0 and by its name.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;

import java.util.Objects;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;

import org.jetbrains.annotations.NotNull;

abstract public class AbstractTransactionCategoryHandler<T extends TransactionCategoryCapable> extends DefaultPersistentObject implements TransactionCategoryHandler<T>, DefaultObjectGraphMember {
	/**
	 * Index of the category slot among this class's own fields; the field helpers add an offset of
	 * 0 to it when calling the change manager.
	 */
	private static int transactionCategoryIndex = 0;
	private static int 
		swapIndexBase = 1;
	
	public AbstractTransactionCategoryHandler() {
		super();
		
		Transaction txn = Transaction.current();
		// Seeding the default matters: if the slot were left null, fillKillingVetoerSubjects would
		// find null, which is not the default instance, and add null to the set.
		writeFieldValue(SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory(),transactionCategoryIndex,txn);
		
	}
	public final void setTransactionCategory(TransactionCategory param1, T param2, boolean param3, boolean param4) {
		Transaction txn = Transaction.current();
		// Setting the category that is already stored does nothing, so validate and the changed
		// hook run only on a real change.
		if(!Util.equals(readFieldValue(transactionCategoryIndex,txn),param1)){
			// validate runs before the write, so a subclass that throws stops this method before
			// the new category is stored; the hook runs after the write and sees the new value.
			validate(param1,param2,param3,param4);
			writeFieldValue(param1,transactionCategoryIndex,txn);
			transactionCategoryChanged(param2,param3,param4);
		}
		
	}
	public void fillKillingVetoerSubjects(KillingVetoableSet param1) {
		Transaction txn = Transaction.current();
		// The comparison is by reference, so only a category that is not the model's default
		// instance is added as a vetoer subject.
		if(readFieldValue(transactionCategoryIndex,txn)!=SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory()){
			param1.add((TransactionCategory) readFieldValue(transactionCategoryIndex,txn));
		}
		
	}
	@NotNull 
	public TransactionCategory getTransactionCategory(T param1) {
		Transaction txn = Transaction.current();
		// A null stored value is replaced by the model's current default; if that is also null,
		// Objects.requireNonNullElseGet throws NullPointerException.
		return Objects.requireNonNullElseGet((TransactionCategory) readFieldValue(transactionCategoryIndex,txn),
            ()->SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory());
		
	}
	
	
	
	/**
	 * Abstract Methods
	 * 
	 */

	protected abstract void validate(TransactionCategory param1, T param2, boolean param3, boolean param4);
	
	/**
	 * Called after the write, with the same object and flags that were passed to
	 * setTransactionCategory.
	 */
	protected abstract void transactionCategoryChanged(T param1, boolean param2, boolean param3);


	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		try {
			switch (fieldIndex) {
			// Index 0 is the only field; any other index drops out of the switch to the exception
			// below.
			case 0: return transactionCategory;
			}
		} catch (IllegalStateException e) {
			throw rethrowFieldError(e);
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		try {
			switch (fieldIndex) {
			// Assigns the backing field directly, without the change manager that readFieldValue
			// and writeFieldValue go through.
			case 0: transactionCategory = ((TransactionCategory)value); break;
			default: throw new IllegalStateException("wrong index: " + fieldIndex); 
			}
		} catch (IllegalStateException e) {
			throw rethrowFieldError(e);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must equal the number of indexes the switches above handle.
		return 1;
	}

	@Override
	public java.lang.String _ln_getFieldName(int fieldIndex) {
		try {
			switch (fieldIndex) {
			case 0: return "transactionCategory";
			}
		} catch (IllegalStateException e) {
			throw rethrowFieldError(e);
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		try {
			switch (fieldIndex) {
			// The category is kept in the object itself, not in swap storage.
			case 0: return false;
			}
		} catch (IllegalStateException e) {
			throw rethrowFieldError(e);
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	
	
	
	///// field access helper methods /////
	
	
	private Object readFieldValue(int fieldIndex, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 0, txn);
	}
	private void writeFieldValue(Object value, int fieldIndex, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 0, value, txn);
	}
	
	
	private Object readSwapValue(int fieldIndex, Transaction tx) {
		// Swap slots are numbered after the superclass's fields: if the superclass reports 3
		// fields, index 0 here maps to slot 3.
		return tx.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}
	private void writeSwapValue(Object value, int fieldIndex, Transaction tx) {
		tx.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
	}
	
	
	///// constructors /////
	
	
	public AbstractTransactionCategoryHandler(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public AbstractTransactionCategoryHandler(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

	/**
	 * Returns the exception unchanged, so each catch block rethrows the original.
	 */
	private static IllegalStateException rethrowFieldError(IllegalStateException ise) {
		return ise;
	}
	
	private TransactionCategory transactionCategory;
	
}
