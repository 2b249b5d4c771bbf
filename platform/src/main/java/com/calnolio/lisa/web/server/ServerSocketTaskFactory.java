package com.calnolio.lisa.web.server;

import java.net.Socket;

/**
 * Says where a {@link ServerSocketEntrance} listens and makes the task serving each connection.
 */
public interface ServerSocketTaskFactory {

	/** The lowest port tried. */
	int getMinPort();

	/** The highest port tried. */
	int getMaxPort();

	/** How many ports are tried before giving up. */
	int getMaxRetries();

	/** The task that serves the accepted connection (and closes it). */
	Runnable getTask(Socket socket);
}
