package com.calnolio.common.ide.nodes.ui.fieldrows.details.currency;

/** Which currency tree a currency field offers. */
public enum IDECurrencyConstraintElement {
	Workspace, TransactionCurrency, DisplayCurrency, CurrencyConversion
}
