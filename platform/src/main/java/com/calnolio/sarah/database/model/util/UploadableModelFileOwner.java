package com.calnolio.sarah.database.model.util;

import com.calnolio.identifiable.database.model.Identifiable;

import org.jetbrains.annotations.NotNull;

/**
 * An element whose model file the client may replace by an upload (LockServlet.createFileUpload).
 */
public interface UploadableModelFileOwner extends Identifiable {

	/** Replaces the element's file by the file the current session's client uploaded under the key. */
	void uploadFile(@NotNull String uploadFileID);
}
