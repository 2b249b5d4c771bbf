/*
 * Checks whether a transaction type may be chosen for a category, throwing
 * IllegalUserActionException with a German user message when it may not.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public final class TransactionTypeUtil {
	private TransactionTypeUtil() {
		super();
		throw new AssertionError("Not meant to be instatiated!");
	}

	public static void validateTransactionTypeForTransactionCategory(TransactionType transactionType, TransactionCategory transactionCategory) {
		// A null type passes, so callers can run this check on an unset type as well.
		if (transactionType == null) {
			return;
		}

		// Query types are rejected before membership is tested, so a query type that belongs to
		// the category still fails.
		if (transactionType.isQueryTransactionType()) {
			throw new IllegalUserActionException((Data) UIText.DE("Bewegungsarten für Wertabfragen können nicht gewählt werden!"));
		}

		if (!transactionCategory.containsTransactionType(transactionType)) {
			throw new IllegalUserActionException(UIText.textDE("Bitte wählen Sie eine Bewegungsart aus der Bewegungsartenkategorie '%1'!").param("%1", (Data) transactionCategory.getName()).build());
		}
	}
}
