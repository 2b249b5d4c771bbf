package com.calnolio.actor.underthehood.writer;

import com.calnolio.base.scotty.underthehood.ValueWriter;

/**
 * Writes the arguments of an actor call, in parameter order, into the call message. The writing
 * methods are those of {@link ValueWriter}.
 */
public abstract class ArgsWriter extends ValueWriter {

	protected ArgsWriter() {
	}
}
