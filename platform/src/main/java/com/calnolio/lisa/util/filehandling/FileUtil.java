package com.calnolio.lisa.util.filehandling;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileUtil {

	private FileUtil() {
	}

	/** The SHA-256 digest of the data as lower-case hex. */
	@NotNull
	public static String calculateCheckSum(@NotNull byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The extension with its leading dot (".xlsx"), or "" where the name has none. */
	@NotNull
	public static String getFileNameExtension(@Nullable String fileName) {
		return getFileNameExtension(fileName, "");
	}

	/** The extension with its leading dot, or the given default where the name has none. */
	@NotNull
	public static String getFileNameExtension(@Nullable String fileName, @NotNull String defaultExtension) {
		if (fileName == null) {
			return defaultExtension;
		}
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot <= 0 || dot == name.length() - 1 ? defaultExtension : name.substring(dot);
	}
}
