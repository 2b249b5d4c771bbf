package com.calnolio.actor.underthehood.reader;

import com.calnolio.base.scotty.underthehood.ValueReader;

/**
 * Reads the arguments of an actor call, in parameter order, from the call message. The reading
 * methods are those of {@link ValueReader}.
 */
public abstract class ArgsReader extends ValueReader {

	protected ArgsReader() {
	}
}
