/*
 * Holds one stored parameter of a change event: an integer key and its value as text, as
 * ChangeEventParameter.toPersistent builds it and PersistentChangeEvent carries it in its
 * parameter list.
 */
package com.calnolio.changeevent.server;

import java.io.Serializable;
import java.util.Objects;

/**
 * The stored form of a change event parameter: its key and its value as text.
 */
public final class PersistentChangeEventParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int key;
	private final String value;

	public PersistentChangeEventParameter(int key, String value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		// Key and value must both match, and Objects.equals counts two null values as equal;
		// hashCode uses the same two fields, so equal parameters hash alike.
		return o instanceof PersistentChangeEventParameter && key == ((PersistentChangeEventParameter) o).key
			&& Objects.equals(value, ((PersistentChangeEventParameter) o).value);
	}

	@Override
	public int hashCode() {
		return 31 * key + Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
