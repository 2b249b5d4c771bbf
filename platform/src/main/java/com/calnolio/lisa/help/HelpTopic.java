package com.calnolio.lisa.help;

import org.jetbrains.annotations.NotNull;

/**
 * A help page given by its title, text and the content it was made from (rather than found by a
 * help ID).
 */
public interface HelpTopic<T> {

	@NotNull
	String getTitle();

	/** The text to show. */
	@NotNull
	String getText();

	@NotNull
	T getContent();
}
