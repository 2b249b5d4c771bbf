package com.calnolio.lisa.widgets.search;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A switch of a search, offered in the search field's menu, such as "match case".
 */
public interface SearchOption {

	/** The text of the switch in the menu. */
	@NotNull
	Data getName();

	/** Whether the switch is on. */
	boolean isEnabled();

	/** Turns the switch on or off. */
	void setOption(boolean enabled);
}
