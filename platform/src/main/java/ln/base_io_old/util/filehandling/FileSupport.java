package ln.base_io_old.util.filehandling;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for files: temporary files and file names made from user given names.
 */
public final class FileSupport {

	/** The characters that no file system allows in a file name. */
	private static final String FORBIDDEN_CHARACTERS = "\\/:*?\"<>|";

	private FileSupport() {
	}

	/**
	 * Creates a new empty file in the directory whose name starts with the prefix and ends with the
	 * extension (given with or without its dot). Short prefixes are padded to three characters.
	 */
	@NotNull
	public static File newTempFile(@NotNull File directory, @NotNull String prefix, @Nullable String extension)
			throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("can't create the directory " + directory);
		}
		String safePrefix = enhanceFileName(prefix);
		while (safePrefix.length() < 3) {
			safePrefix += "_";
		}
		String suffix = extension == null || extension.isEmpty() ? null : extension.startsWith(".") ? extension : "." + extension;
		return File.createTempFile(safePrefix, suffix, directory);
	}

	/** Copies the content of the file into the target (replacing it), creating the target's directories. */
	public static void copyFile(@NotNull File source, @NotNull File target) throws IOException {
		createFileWithParentStructure(target);
		java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** Creates the directory and those above it that don't exist yet. */
	public static void createDirectoryWithParentStructure(@NotNull File directory) throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("can't create the directory " + directory);
		}
	}

	/** Creates the file, empty, and the directories above it that don't exist yet; an existing file is kept. */
	public static void createFileWithParentStructure(@NotNull File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("can't create the directory " + parent);
		}
		if (!file.exists() && !file.createNewFile() && !file.exists()) {
			throw new IOException("can't create the file " + file);
		}
	}

	/**
	 * The name made usable as a file name: characters no file system allows and control characters
	 * become '_', surrounding blanks and trailing dots are dropped; an empty name becomes "_".
	 */
	@NotNull
	public static String enhanceFileName(@Nullable String name) {
		if (name == null) {
			return "_";
		}
		StringBuilder sb = new StringBuilder(name.length());
		name.trim().codePoints().forEach(c -> {
			if (c < 0x20 || c == 0x7F || FORBIDDEN_CHARACTERS.indexOf(c) >= 0) {
				sb.append('_');
			} else {
				sb.appendCodePoint(c);
			}
		});
		int end = sb.length();
		while (end > 0 && (sb.charAt(end - 1) == '.' || sb.charAt(end - 1) == ' ')) {
			end--;
		}
		String result = sb.substring(0, end);
		return result.isEmpty() ? "_" : result;
	}
}
