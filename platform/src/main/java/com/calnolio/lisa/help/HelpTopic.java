package com.calnolio.lisa.help;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A topic of the help: its title and the content it is made of.
 *
 * @param <T> the kind of content (e.g. a description node)
 */
public interface HelpTopic<T> {

	@NotNull
	Data getTitle();

	@NotNull
	T getContent();
}
