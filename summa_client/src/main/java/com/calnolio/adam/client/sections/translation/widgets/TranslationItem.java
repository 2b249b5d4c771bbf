package com.calnolio.adam.client.sections.translation.widgets;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A key that can be chosen in the translation selection field (a release or a module); equal when of the same kind
 * with the same key.
 */
public abstract class TranslationItem {

	private final String key;

	TranslationItem(@NotNull String key) {
		this.key = key;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && key.equals(((TranslationItem) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), key);
	}

	@Override
	public String toString() {
		return key;
	}
}
