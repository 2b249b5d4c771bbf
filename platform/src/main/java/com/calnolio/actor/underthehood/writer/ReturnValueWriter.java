package com.calnolio.actor.underthehood.writer;

import com.calnolio.base.scotty.underthehood.ValueWriter;

/**
 * Writes the return value of an actor call into the reply message. The writing methods are those
 * of {@link ValueWriter}.
 */
public abstract class ReturnValueWriter extends ValueWriter {

	protected ReturnValueWriter() {
	}
}
