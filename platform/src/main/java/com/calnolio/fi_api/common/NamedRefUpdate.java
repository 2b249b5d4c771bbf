package com.calnolio.fi_api.common;

import java.util.Objects;

import com.calnolio.base.collection.Update;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces a named ref by a new one (e.g. after a rename: same ref, new name).
 */
public final class NamedRefUpdate implements Update<NamedRef> {

	@NotNull
	private final NamedRef newValue;

	public NamedRefUpdate(@NotNull NamedRef newValue) {
		this.newValue = Objects.requireNonNull(newValue);
	}

	@NotNull
	public NamedRef getNewValue() {
		return newValue;
	}

	@NotNull
	@Override
	public NamedRef apply(@NotNull NamedRef current) {
		return newValue;
	}
}
