package com.calnolio.fi_app_integration;

import com.calnolio.document.locale.TranslatableString;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the hints and warnings an assistant reports while it validates.
 */
public interface ValidationMessageCallback {

	void addHintMessage(@NotNull TranslatableString hintMessage);

	void addWarningMessage(@NotNull TranslatableString warningMessage);

	@NotNull
	List<TranslatableString> getHintMessages();

	@NotNull
	List<TranslatableString> getWarningMessages();
}
