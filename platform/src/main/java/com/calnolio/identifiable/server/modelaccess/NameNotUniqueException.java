/*
 * Checked exception for a name that matches several objects, so callers must handle it; the
 * no-argument constructor supplies a fixed default message.
 */
package com.calnolio.identifiable.server.modelaccess;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.text.Text;

/**
 * A name matches more than one object.
 */
public class NameNotUniqueException extends LNCheckedException {

	private static final long serialVersionUID = 1L;

	public NameNotUniqueException() {
		this(Text.safeValueOf("the name is not unique"));
	}

	public NameNotUniqueException(Data messageData) {
		super(messageData);
	}
}
