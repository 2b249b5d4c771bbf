package com.calnolio.sarah.server.web;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Files offered for download under a random key, which is the last part of their download URL
 * (the server serves them under /fileshare/KEY).
 */
public final class FileShareManager {

	private static final FileShareManager INSTANCE = new FileShareManager();

	private final Map<String, File> sharedFiles = new ConcurrentHashMap<>();

	private FileShareManager() {
	}

	@NotNull
	public static FileShareManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Shares the file and returns its key; without a file (a result that has none) the key
	 * fetches nothing.
	 */
	@NotNull
	public String createDefaultFileShareURLPart(@Nullable File file) {
		String key = UUID.randomUUID().toString();
		if (file != null) {
			sharedFiles.put(key, file);
		}
		return key;
	}

	@Nullable
	public File getSharedFile(@NotNull String key) {
		return sharedFiles.get(key);
	}

	public void removeSharedFile(@NotNull String key) {
		sharedFiles.remove(key);
	}
}
