package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.web.FileContextType;

import org.jetbrains.annotations.NotNull;

/**
 * Moves file contents between client and server. An upload returns the key under which the
 * server keeps the file until a servlet call takes it over.
 */
@Servlet(4003)
public interface FileTransmissionServlet extends PackagedResponseServlet {

	@Create @MethodKey(40010) @NotNull
	String createUpload(@NotNull String fileName, @NotNull byte[] content, @NotNull FileContextType contextType) throws ServerAccessException;

	/** Drops an upload the client no longer needs. */
	@Delete @MethodKey(40011)
	void deleteUpload(@NotNull String uploadKey) throws ServerAccessException;

	/** The content of a file the server prepared for download under the given path or key. */
	@Read @MethodKey(40012) @NotNull
	byte[] readDownload(@NotNull String path) throws ServerAccessException;

	/** The name under which the file the server prepared under the given path or key is saved. */
	@Read @MethodKey(40014) @NotNull
	String readDownloadFileName(@NotNull String path) throws ServerAccessException;

	/** The content of the file an object holds. */
	@Read @MethodKey(40013) @NotNull
	byte[] readObjectFile(long objectID) throws ServerAccessException;
}
