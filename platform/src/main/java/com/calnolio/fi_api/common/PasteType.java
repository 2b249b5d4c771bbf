package com.calnolio.fi_api.common;

/**
 * How a pasted element gets to its target: moved (cut) or copied.
 */
public enum PasteType {
	/** The element is moved to the target. */
	CUT,
	/** A copy of the element is created at the target. */
	COPY
}
