/*
 * Lists the kinds of position model. Elements of general ledger and sub ledger models can carry
 * transaction categories; elements of transaction category models cannot.
 */
package com.calnolio.summa.shared.positionelement;

public enum PositionModelType {
	General_Ledger(true), Sub_Ledger(true), TransactionCategory(false);

	private boolean elementsSupportTransactionCategories;

	PositionModelType(boolean elementsSupportTransactionCategories) {
		this.elementsSupportTransactionCategories = elementsSupportTransactionCategories;
	}

	public boolean isElementsSupportTransactionCategories() {
		return elementsSupportTransactionCategories;
	}
}
