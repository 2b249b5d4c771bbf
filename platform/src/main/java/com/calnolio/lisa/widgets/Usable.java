package com.calnolio.lisa.widgets;

/**
 * A component that can be switched between usable (editable) and read-only.
 */
public interface Usable {

	void setUsable(boolean usable);

	boolean isUsable();

	/**
	 * Asked by a container that passes a usable state on to its components: it answers the state the component takes
	 * (e.g. the opposite for a link that works only while the form is not edited).
	 */
	interface Callback {
		boolean shouldSetUsable(Usable component, boolean usable);
	}
}
