package com.calnolio.lisa.util.formula.cup;

public class FormulaParseException extends Exception {

	private static final long serialVersionUID = 1L;
}
