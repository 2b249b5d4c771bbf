package com.calnolio.lisa.util.formula.cup;

/**
 * A formula that can't be parsed.
 * Unchecked: client code catches it around calls that do not declare it.
 */
public class FormulaParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FormulaParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormulaParseException(String message) {
		super(message);
	}
}
