package com.calnolio.summa.shared.etl.fsa;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;

/**
 * <code>ETLParseException</code>
 * <p/>
 * Exception class for errors which involve the parsing of ETL Scripts.
 */
public class ETLParseException extends LNCheckedException {
	/**
	 * This constructor creates a new <code>ETLParseException</code> with the given cause.
	 *
	 * @param cause the cause of the exception
	 */
	public ETLParseException(Exception cause) {
		// The message data is derived from the cause. Unlike ETLEngineExecutionException, there is
		// no constructor that takes both message data and a cause.
		super(LNException.getMessageDataFrom(cause), cause);
	}

	/**
	 * This constructor creates a new <code>ETLParseException</code> with the given message data.
	 *
	 * @param messageData the messagedata
	 */
	public ETLParseException(@NotNull Data messageData) {
		super(messageData);
	}
}
