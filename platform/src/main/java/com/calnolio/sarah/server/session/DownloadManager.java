package com.calnolio.sarah.server.session;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files a session offers for download, by download ID.
 */
public class DownloadManager {

	/** A file offered for download under the name the user sees. */
	public static final class Download {

		private final File file;
		private final String fileName;
		private final boolean deleteAfterDownload;

		Download(File file, String fileName, boolean deleteAfterDownload) {
			this.file = file;
			this.fileName = fileName;
			this.deleteAfterDownload = deleteAfterDownload;
		}

		@NotNull
		public File getFile() {
			return file;
		}

		@NotNull
		public String getFileName() {
			return fileName;
		}

		public boolean isDeleteAfterDownload() {
			return deleteAfterDownload;
		}
	}

	private final Map<String, Download> downloads = new ConcurrentHashMap<>();

	/**
	 * Offers the file under the ID, replacing an offer with the same ID.
	 *
	 * @param deleteAfterDownload whether the file is deleted once it was fetched
	 */
	public void createDownload(@NotNull String downloadID, @NotNull File file, @NotNull String fileName,
			boolean deleteAfterDownload) {
		downloads.put(downloadID, new Download(file, fileName, deleteAfterDownload));
	}

	/** Offers the file under a new ID, which it returns. */
	@NotNull
	public String createDownload(@NotNull File file, @NotNull String fileName, boolean deleteAfterDownload) {
		String downloadID = UUID.randomUUID().toString();
		createDownload(downloadID, file, fileName, deleteAfterDownload);
		return downloadID;
	}

	/** The download with the ID, which is no longer offered afterwards; null if there is none. */
	@Nullable
	public Download takeDownload(@NotNull String downloadID) {
		return downloads.remove(downloadID);
	}

	/** The download with the ID, still offered afterwards; null if there is none. */
	@Nullable
	public Download getDownload(@NotNull String downloadID) {
		return downloads.get(downloadID);
	}

	public boolean containsDownload(@NotNull String downloadID) {
		return downloads.containsKey(downloadID);
	}
}
