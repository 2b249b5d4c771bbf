package com.calnolio.sarah.server.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.server.file.io.UploadFile;
import com.calnolio.sarah.shared.web.FileContextType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files a session's user uploaded, by upload key, until they are used.
 */
public class UploadManager {

	private final Map<String, UploadFile> uploads = new ConcurrentHashMap<>();

	public void addFile(@NotNull String uploadKey, @NotNull UploadFile file) {
		uploads.put(uploadKey, file);
	}

	/** The upload with the key, which is used up by this call; null if there is none. */
	@Nullable
	public UploadFile getAndRemoveFile(@NotNull String uploadKey) {
		return uploads.remove(uploadKey);
	}

	/**
	 * Checks that a file of this name may be used for the given purpose.
	 *
	 * @throws IllegalUserActionException if its kind isn't allowed there
	 */
	public void validateUpload(@NotNull String fileName, @NotNull FileContextType contextType) {
		if (!contextType.accepts(fileName)) {
			throw new IllegalUserActionException((Data) UIText.textDE("Die Datei '%1' hat keinen hier erlaubten Typ.")
					.param("%1", fileName).build());
		}
	}
}
