package com.calnolio.common.dom.base.node;

import ln.base_data.text.Text;

/**
 * A document names an element type (class) that is no longer supported.
 */
public class UnsupportedElementException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String elementName;

	public UnsupportedElementException(String elementName) {
		super("unsupported element type: " + elementName);
		this.elementName = elementName;
	}

	public UnsupportedElementException(String elementName, Throwable cause) {
		super("unsupported element type: " + elementName, cause);
		this.elementName = elementName;
	}

	/** The name of the unsupported element type. */
	public Text elementName() {
		return Text.safeValueOf(elementName);
	}
}
