package com.calnolio.common.dom.script.api;

import ln.source.api.ScriptExecutionException;

/**
 * Opens a file of the model for a running script, with the program the system has for it.
 */
public interface FileStarter {

	/**
	 * Opens the file node with the object ID.
	 *
	 * @throws ScriptExecutionException if the file can't be read
	 */
	void startFile(long fileId) throws ScriptExecutionException;
}
