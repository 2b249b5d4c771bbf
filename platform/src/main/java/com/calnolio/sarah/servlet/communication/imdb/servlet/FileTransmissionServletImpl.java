package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocumentImageHolder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.util.DownloadableModelFileOwner;
import com.calnolio.sarah.server.file.io.UploadFile;
import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.session.DownloadManager;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.web.FileContextType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Moves file contents between the client and the session: uploads are kept in the server's temp
 * directory under a new key until a servlet call takes them over; downloads are the files the session
 * offers under a key, and the files that model objects hold.
 */
public class FileTransmissionServletImpl extends AbstractIMDBServlet implements FileTransmissionServlet {

	@NotNull
	@Override
	public String createUpload(@NotNull String fileName, @NotNull byte[] content, @NotNull FileContextType contextType)
			throws ServerAccessException {
		try {
			session().getUploadManager().validateUpload(fileName, contextType);
		} catch (IllegalUserActionException e) {
			throw new ServerAccessException(e);
		}
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		String extension = dot < 0 ? "" : name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
		try {
			File file = File.createTempFile("upload", extension, SarahPathes.getInstance().getTempDir());
			Files.write(file.toPath(), content);
			String uploadKey = UUID.randomUUID().toString();
			session().getUploadManager().addFile(uploadKey, new UploadFile(file, name));
			return uploadKey;
		} catch (IOException e) {
			throw new ServerAccessException(e);
		}
	}

	/** Deletes the uploaded file; a key that no longer names an upload (already taken over) is ignored. */
	@Override
	public void deleteUpload(@NotNull String uploadKey) throws ServerAccessException {
		UploadFile upload = session().getUploadManager().getAndRemoveFile(uploadKey);
		if (upload != null && upload.getFile().exists() && !upload.getFile().delete()) {
			throw new ServerAccessException(UIText.DE("Die hochgeladene Datei konnte nicht gelöscht werden."));
		}
	}

	/** The file the session offers under the key; the offer is used up by this call. */
	@NotNull
	@Override
	public byte[] readDownload(@NotNull String path) throws ServerAccessException {
		DownloadManager.Download download = session().getDownloadManager().takeDownload(path);
		if (download == null) {
			throw new ServerAccessException(UIText.DE("Unter diesem Schlüssel liegt keine Datei zum Herunterladen bereit."));
		}
		try {
			return Files.readAllBytes(download.getFile().toPath());
		} catch (IOException e) {
			throw new ServerAccessException(e);
		} finally {
			if (download.isDeleteAfterDownload()) {
				download.getFile().delete();
			}
		}
	}

	/** The name the session offers the file under the key with; the offer stays. */
	@NotNull
	@Override
	public String readDownloadFileName(@NotNull String path) throws ServerAccessException {
		DownloadManager.Download download = session().getDownloadManager().getDownload(path);
		if (download == null) {
			throw new ServerAccessException(UIText.DE("Unter diesem Schlüssel liegt keine Datei zum Herunterladen bereit."));
		}
		return download.getFileName();
	}

	@NotNull
	@Override
	public byte[] readObjectFile(long objectID) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findReadable(objectID);
		if (identifiable instanceof DownloadableModelFileOwner) {
			try {
				return readDownload(((DownloadableModelFileOwner) identifiable).createDownloadKey());
			} catch (IOException | IllegalStateException e) {
				throw new ServerAccessException(e);
			}
		}
		if (identifiable instanceof com.calnolio.sarah.server.model.CachableResource) {
			try {
				return readDownload(((com.calnolio.sarah.server.model.CachableResource) identifiable).downloadResource());
			} catch (IOException | IllegalStateException e) {
				throw new ServerAccessException(e);
			}
		}
		if (identifiable instanceof PersistentMediaDocumentImageHolder) {
			byte[] data = ((PersistentMediaDocumentImageHolder) identifiable).getImageData();
			if (data != null) {
				return data;
			}
		}
		throw new ServerAccessException(UIText.DE("Das Element enthält keine Datei."));
	}

	@NotNull
	private LNFCSession session() {
		return (LNFCSession) getSession();
	}
}
