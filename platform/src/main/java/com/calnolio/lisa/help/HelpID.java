/*
 * Wraps the key string of a help page as an immutable, serializable value that is compared, hashed
 * and printed by that string. create is the only way to build one, and it rejects null.
 */
package com.calnolio.lisa.help;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The key of a help page.
 */
public final class HelpID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private HelpID(@NotNull String id) {
		this.id = id;
	}

	@NotNull
	public static HelpID create(@NotNull String id) {
		if (id == null) {
			throw new IllegalArgumentException("help id must not be null");
		}
		return new HelpID(id);
	}

	@NotNull
	public String getID() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Equal exactly when the strings are equal, matching hashCode.
		return o instanceof HelpID && id.equals(((HelpID) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
