package com.calnolio.lisa.widgets.search;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A search switch with a name and its state.
 */
public class DefaultSearchOption implements SearchOption {

	private final Data name;
	private boolean enabled;

	/**
	 * @param enabled whether the switch is on at first
	 */
	public DefaultSearchOption(@NotNull Data name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	@NotNull
	@Override
	public Data getName() {
		return name;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setOption(boolean enabled) {
		this.enabled = enabled;
	}
}
