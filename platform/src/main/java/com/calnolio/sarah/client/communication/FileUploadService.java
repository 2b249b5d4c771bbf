package com.calnolio.sarah.client.communication;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;

import java.io.IOException;
import java.nio.file.Files;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends local files to the server.
 */
public final class FileUploadService {

	FileUploadService() {
	}

	/**
	 * Uploads the file and returns the key the server keeps it under, or null if the upload
	 * failed (the user has been told why).
	 */
	@Nullable
	public String upload(@NotNull FileTransmissionContext transmission, @Nullable UIContext context) {
		if (transmission.getTransmissionType() != FileTransmissionType.Upload) {
			throw new IllegalArgumentException("no upload: " + transmission);
		}
		try {
			byte[] content = Files.readAllBytes(transmission.getLocalFile());
			String fileName = transmission.getLocalFile().getFileName().toString();
			return ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context,
					UIText.DE("Die Datei wird übertragen..."),
					() -> ServletAccess.get(FileTransmissionServlet.class).createUpload(fileName, content, transmission.getContextType()));
		} catch (IOException e) {
			ServerAccessUIUtil.showErrorMessage(context, new ServerAccessException(e));
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
		}
		return null;
	}

	/**
	 * Uploads the file in the calling thread, without a please wait notice (e.g. while a dialog of
	 * its own is shown); returns the key or null if the upload failed (the user has been told why).
	 */
	@Nullable
	public String uploadSynchronously(@NotNull FileTransmissionContext transmission, @Nullable UIContext context) {
		if (transmission.getTransmissionType() != FileTransmissionType.Upload) {
			throw new IllegalArgumentException("no upload: " + transmission);
		}
		try {
			byte[] content = Files.readAllBytes(transmission.getLocalFile());
			String fileName = transmission.getLocalFile().getFileName().toString();
			return ServletAccess.get(FileTransmissionServlet.class).createUpload(fileName, content, transmission.getContextType());
		} catch (IOException e) {
			ServerAccessUIUtil.showErrorMessage(context, new ServerAccessException(e));
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
		}
		return null;
	}
}
