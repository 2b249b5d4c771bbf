package com.calnolio.singleinstance;

/**
 * Hears that another start of the program passed its parameters to the running instance.
 */
@FunctionalInterface
public interface SingleInstanceListener {

	void activated(String[] parameters);
}
