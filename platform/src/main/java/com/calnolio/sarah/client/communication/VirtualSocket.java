/*
 * Forwards session-wide requests to the server: the session ID of the open connection, deleting an
 * upload, looking up a login's salt and ending a model session. Failures come back as
 * ServerAccessException.
 */
package com.calnolio.sarah.client.communication;

import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.misc.ModelSessionKey;

import org.jetbrains.annotations.NotNull;

/**
 * The session this client holds on the server, with the session wide requests.
 */
public final class VirtualSocket {

	/**
	 * Package-private, so only this package creates it; SarahAccessBridge holds the instance that
	 * other code reaches.
	 */
	VirtualSocket() {
	}

	@NotNull
	public String getSessionID() throws ServerAccessException {
		// Throws instead of returning null while no connection is open, because
		// ServerConnection.get fails then.
		return ServerConnection.get().getSessionID();
	}

	/** Drops a file upload the client no longer needs. */
	public void removeUploadKey(@NotNull String uploadKey) throws ServerAccessException {
		ServletAccess.get(FileTransmissionServlet.class).deleteUpload(uploadKey);
	}

	@NotNull
	public String readSalt(@NotNull String loginName) throws ServerAccessException {
		return ServletAccess.get(SessionServlet.class).readSalt(loginName);
	}

	public void killModelSession(@NotNull ModelSessionKey modelSessionKey) throws ServerAccessException {
		ServletAccess.get(SessionServlet.class).deleteModelSession(modelSessionKey);
	}
}
