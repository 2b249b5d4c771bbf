package com.calnolio.lisa.widgets.util;

import org.jetbrains.annotations.NotNull;

/**
 * A number that knows whether a zero is shown or left blank.
 */
public interface ZeroCapableNumber {

	long longValue();

	double doubleValue();

	/** Whether a zero value is shown rather than left empty. */
	boolean isShowZero();

	/** The same kind of number, with the same format, holding the given raw value. */
	@NotNull
	ZeroCapableNumber createClone(long value);
}
