package com.calnolio.fi_api.values.query;

/**
 * How a query splits the values of a financial value holder (reporting entity or cost center).
 */
public enum FinancialValueHolderSplitup {
	/** No split. */
	NONE,
	/** Split into the financial areas (reporting entities). */
	FINANCIAL_AREA,
	/** Split into the accounting units (cost centers). */
	ACCOUNTING_UNIT
}
