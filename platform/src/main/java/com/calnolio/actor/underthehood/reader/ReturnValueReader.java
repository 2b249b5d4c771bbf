package com.calnolio.actor.underthehood.reader;

import com.calnolio.base.scotty.underthehood.ValueReader;

/**
 * Reads the return value of an actor call from the reply message. The reading methods are those
 * of {@link ValueReader}.
 */
public abstract class ReturnValueReader extends ValueReader {

	protected ReturnValueReader() {
	}
}
