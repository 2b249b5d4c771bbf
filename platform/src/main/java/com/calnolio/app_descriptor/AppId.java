/*
 * Wraps a non-null id string; equality, hash code and text form all come from that string.
 */
package com.calnolio.app_descriptor;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The id of an app; {@code value} is the id as text.
 */
public final class AppId implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final String value;

	public AppId(@NotNull String value) {
		this.value = Objects.requireNonNull(value);
	}

	@Override
	public boolean equals(Object o) {
		// Two ids are equal exactly when their strings are equal, which lets an AppId serve as a
		// map or set key.
		return o instanceof AppId && ((AppId) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
