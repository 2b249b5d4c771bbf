/*
 * Resolves the transaction group and the currency difference type for a transaction type, falling
 * back to the transaction category of a lazily supplied account assignment.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import java.util.function.Supplier;

class SaldoSwitchUtil {

	/**
	 * A non-default type names its own group, and the supplier is not called. A default type is
	 * looked up in the category's groups, where the first match wins; if none matches,
	 * IllegalStateException is thrown.
	 */
	static TransactionGroup findTransactionGroup(
		TransactionType tt,
		Supplier<TransactionCategoryCapable> accountAssignmentSupplier) {
		try {
			if (!tt.isDefaultTransactionType()) {
				return tt.getTransactionGroup();
			}
		} catch (IllegalStateException e) {
			throw unwrap(e);
		}
		for (TransactionGroup tg : accountAssignmentSupplier.get().getTransactionCategory().getTransactionGroups()) {
			try {
				if (tg.containsTransactionType(tt)) {
					return tg;
				}
			} catch (IllegalStateException e) {
				throw unwrap(e);
			}
		}
		throw new IllegalStateException("snh: TransactionGroup with Default TransactionType not found!");
	}

	static TransactionType getCurrencyDifferenceType(TransactionType tt,
		Supplier<TransactionCategoryCapable> accountAssignmentSupplier) {
		// The supplier may be called again inside findTransactionGroup. Types outside the category
		// fall back to the default group.
		TransactionCategoryCapable accountAssignment = accountAssignmentSupplier.get();
		TransactionType tt_diff;
		if (accountAssignment.getTransactionCategory().containsTransactionType(tt)) {
			tt_diff = findTransactionGroup(tt, accountAssignmentSupplier).getCurrencyDifferenceTT();
		} else {
			tt_diff = accountAssignment.getTransactionCategory().getDefaultTransactionGroup()
				.getCurrencyDifferenceTT();
		}
		return tt_diff;
	}

	/**
	 * Returns the given exception unchanged, so the catch blocks rethrow the original.
	 */
	private static IllegalStateException unwrap(IllegalStateException e) {
		return e;
	}
}
