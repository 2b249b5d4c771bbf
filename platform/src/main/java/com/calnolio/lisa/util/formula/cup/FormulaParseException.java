package com.calnolio.lisa.util.formula.cup;

/**
 * A formula that can't be parsed.
 */
public class FormulaParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormulaParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormulaParseException(String message) {
		super(message);
	}
}
