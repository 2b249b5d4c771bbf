package com.calnolio.lisa.util.formula;

/**
 * The type of value a formula gives.
 */
public enum FormulaResultDataType {
	DECIMAL, STRING, DATE, BOOLEAN
}
