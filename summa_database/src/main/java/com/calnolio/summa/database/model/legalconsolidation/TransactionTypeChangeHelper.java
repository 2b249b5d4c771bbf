/*
 * Clears transaction types that do not belong to a given TransactionCategory, but only on lines
 * booked to one of a configured set of accounts. Lines on other accounts pass through unchanged.
 * The accounts are copied into the helper's own HashSet, so later changes to the caller's sets
 * have no effect.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import java.util.HashSet;
import java.util.Set;

public final class TransactionTypeChangeHelper {
	private final Set<Account> accounts = new HashSet<>();
	private final TransactionCategory transactionCategory;

	public TransactionTypeChangeHelper(Set<Account> accounts, TransactionCategory transactionCategory) {
		this.transactionCategory = transactionCategory;
		this.accounts.addAll(accounts);
	}

	/**
	 * Merges every set in the array; an account present in several sets is kept once.
	 */
	public TransactionTypeChangeHelper(Set<Account>[] accounts, TransactionCategory transactionCategory) {
		this.transactionCategory = transactionCategory;
		for(Set<Account> accountSet : accounts) {
			this.accounts.addAll(accountSet);
		}

	}

	public void validateTransactionType(ExtendedBookingDataDetail bookingDataDetail) {
		// Empty details are skipped. Otherwise the detail's type is overwritten with the checked
		// result, which may be null.
		if(!bookingDataDetail.isEmpty()) {
			bookingDataDetail.setTransactionType(this.validateTransactionType(bookingDataDetail.getBookableAccount(), bookingDataDetail.getTransactionType()));
		}

	}

	public TransactionType validateTransactionType(Account account, TransactionType transactionType) {
		// Example: for an account in the set and a type the category lacks, the result is null.
		// The type is returned unchanged for an account outside the set, and null stays null.
		if(this.accounts.contains(account) && transactionType != null && !this.transactionCategory.containsTransactionType(transactionType)) {
			transactionType = null;
		}

		return transactionType;
	}
}
