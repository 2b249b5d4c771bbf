package com.calnolio.lisa.locale.uilangueandformatting;

import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * One setting of the dialog for the user interface language and formats: its caption, the
 * values to choose from, the current one, and how a chosen value is put in force.
 *
 * @param <T> the kind of value
 */
@SuppressWarnings("rawtypes")
public abstract class UILanguageAndFormattingChooserRow<T> {

	/** The key the setting is stored under, e.g. "UIDateFormatChooserKey". */
	@NotNull
	public abstract String getKey();

	@NotNull
	public abstract Data getCaption();

	@NotNull
	public abstract List<T> getChoices();

	@NotNull
	public abstract T getCurrentValue();

	/** Puts the chosen value in force. */
	public abstract void apply(@NotNull T value);

	/** The value as shown in the choice. */
	@NotNull
	public String getText(@NotNull T value) {
		return value.toString();
	}
}
