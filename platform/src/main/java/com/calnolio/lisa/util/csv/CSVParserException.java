package com.calnolio.lisa.util.csv;

/**
 * A line of CSV text that can't be read, e.g. with an unterminated quote.
 */
public class CSVParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public CSVParserException(String message) {
		super(message);
	}
}
