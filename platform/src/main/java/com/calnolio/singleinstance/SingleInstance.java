package com.calnolio.singleinstance;

import java.io.IOException;

/**
 * The registration of the running program as the one instance of its installation; later
 * starts hand their parameters to it.
 */
public interface SingleInstance {

	void addSingleInstanceListener(SingleInstanceListener listener);

	void removeSingleInstanceListener(SingleInstanceListener listener);

	/** Ends the registration; later starts run as instances of their own. */
	void destroy() throws IOException;
}
