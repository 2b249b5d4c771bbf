package com.calnolio.sarah.shared.communication.servlet.imdb;

/**
 * The server offers for the apps of program nodes; shared by client and server.
 */
public interface AppsServlet {

	/** How far an app of a program node has been set up. */
	enum AppState {
		/** the node and its app were just created; the app has not been set up by the user yet */
		CREATED,
		/** the app was set up (or copied from a set-up app) and can be run */
		INITIALIZED
	}
}
