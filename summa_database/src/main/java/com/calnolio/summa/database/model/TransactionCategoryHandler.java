/*
 * Contract for persistent handlers that read and change the transaction category of one
 * TransactionCategoryCapable type and add their vetoer subjects to a killing vetoable set.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;

import ln.imdb.Persistent;
import ln.imdb.veto.KillingVetoableSet;

import org.jetbrains.annotations.NotNull;

@Persistent
public interface TransactionCategoryHandler<T extends TransactionCategoryCapable> {


	/**
	 * @return never <code>null</code>
	 */
	@NotNull
	public TransactionCategory getTransactionCategory(T transactionCapable);

	/**
	 * Adds this handler's subjects into the set passed in rather than returning a new set.
	 */
	public void fillKillingVetoerSubjects(KillingVetoableSet vetoableSubjects);

	/**
	 * The cascade and isMigration flags are passed on to the implementation, which decides how
	 * they change the update.
	 */
	void setTransactionCategory(TransactionCategory category, T transactionCategoryCapable, boolean cascade, boolean isMigration);

}
