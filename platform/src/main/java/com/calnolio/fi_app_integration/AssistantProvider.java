package com.calnolio.fi_app_integration;

import org.jetbrains.annotations.NotNull;

/**
 * Service (looked up with {@link java.util.ServiceLoader}) that offers a consolidation assistant.
 */
public interface AssistantProvider {

	/** The assistant's name in the user's language. */
	@NotNull
	String getTranslatedName();
}
