package com.calnolio.lisa.widgets;

/**
 * A component that can be switched between usable (editable) and read-only.
 */
public interface Usable {

	void setUsable(boolean usable);

	boolean isUsable();

	/**
	 * Asked by a container before it passes a usable state on to one of its components.
	 */
	interface Callback {
		boolean shouldSetUsable(Usable component, boolean usable);
	}
}
