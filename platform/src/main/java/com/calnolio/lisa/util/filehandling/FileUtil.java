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

	/** The SHA-256 digest of the file's content as lower-case hex. */
	@NotNull
	/** The checksum of the stream's content, read to its end; closeStream says whether to close it then. */
	public static String calculateCheckSum(@NotNull java.io.InputStream in, boolean closeStream) throws java.io.IOException {
		try {
			return calculateCheckSum(in.readAllBytes());
		} finally {
			if (closeStream) {
				in.close();
			}
		}
	}

	public static String calculateCheckSum(@NotNull java.io.File file) throws java.io.IOException {
		return calculateCheckSum(java.nio.file.Files.readAllBytes(file.toPath()));
	}

	/** The file's content packed as a ZIP archive with one entry of the file's name. */
	@NotNull
	public static byte[] zip(@NotNull java.io.File file) throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
			zip.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
			java.nio.file.Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	/** The content of the first entry of a ZIP archive made by {@link #zip}. */
	@NotNull
	public static byte[] unzip(@NotNull byte[] zipped) throws java.io.IOException {
		try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zipped))) {
			if (zip.getNextEntry() == null) {
				throw new java.io.IOException("The archive is empty");
			}
			return zip.readAllBytes();
		}
	}

	/**
	 * The name with every character that a file system does not allow in a file name
	 * (backslash, / : * ? " < > | and control characters) replaced by '_'; trailing dots and blanks are dropped.
	 */
	@NotNull
	public static String makeValidFileName(@NotNull String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray()) {
			sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		int end = sb.length();
		while (end > 0 && (sb.charAt(end - 1) == '.' || sb.charAt(end - 1) == ' ')) {
			end--;
		}
		return end == 0 ? "_" : sb.substring(0, end);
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
