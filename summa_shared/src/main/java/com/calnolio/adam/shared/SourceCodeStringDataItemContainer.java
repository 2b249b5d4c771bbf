package com.calnolio.adam.shared;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One change of a translation sent by the client: the source code string (by its text), the
 * language and the new translated value.
 */
public class SourceCodeStringDataItemContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String text;
	@NotNull
	private final String languageKey;
	@Nullable
	private final String newValue;

	public SourceCodeStringDataItemContainer(@NotNull String text, @NotNull String languageKey, @Nullable String newValue) {
		this.text = Objects.requireNonNull(text, "text");
		this.languageKey = Objects.requireNonNull(languageKey, "languageKey");
		this.newValue = newValue;
	}

	/**
	 * The text identifying the source code string.
	 */
	@NotNull
	public String getText() {
		return text;
	}

	@NotNull
	public String getLanguageKey() {
		return languageKey;
	}

	/**
	 * The new translation; null removes it.
	 */
	@Nullable
	public String getNewValue() {
		return newValue;
	}

	@Override
	public String toString() {
		return "SourceCodeStringDataItemContainer{text=" + text + ", languageKey=" + languageKey + "}";
	}
}
