package com.calnolio.common.dom.base.node;

/**
 * A document could not be turned into its node tree.
 */
public class DOMImportException extends RuntimeException {

	public DOMImportException(String message) {
		super(message);
	}

	public DOMImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
