package com.calnolio.lisa.locale;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Gives an explorer detail section its name in the current user interface language.
 */
public interface DefaultExplorerDetailSectionNameSupport {

	@NotNull
	Data getSectionName();

	/** The key the section is known by (its settings are stored under it). */
	@NotNull
	String getSectionKey();
}
