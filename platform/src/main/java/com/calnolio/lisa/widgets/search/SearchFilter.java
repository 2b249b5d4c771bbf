package com.calnolio.lisa.widgets.search;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A switch of a search that changes what the searched view shows before the search runs, such as "show all
 * accounts". The search calls {@link #applyFilter()}; a filter does nothing while it is off.
 */
public abstract class SearchFilter implements SearchOption {

	private final Data name;
	private boolean enabled;

	protected SearchFilter(@NotNull Data name) {
		this.name = name;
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

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Changes the searched view as the filter says, if it is on. */
	public abstract void applyFilter();
}
