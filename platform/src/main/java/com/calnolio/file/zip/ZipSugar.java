/*
 * Unpacks a zip archive into a directory, first creating or clearing that directory as the two
 * callbacks choose, then writing each entry below it. An entry name that normalizes to a path
 * outside the directory aborts with an IOException, and entries read before it stay written.
 */
package com.calnolio.file.zip;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.ShallClearDirectoryCallback;
import com.calnolio.file.ShallCreateDirectoryCallback;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Unpacks zip archives.
 */
public final class ZipSugar {

	private ZipSugar() {
	}

	/**
	 * Unpacks the archive into the directory.
	 *
	 * @throws IOException if the archive can't be read, an entry would lie outside the directory, or the directory
	 *                     doesn't exist and may not be created
	 */
	public static void unzip(@NotNull FilePath zipFile, @NotNull DirectoryPath target, @NotNull ShallCreateDirectoryCallback create,
			@NotNull ShallClearDirectoryCallback clear) throws IOException {
		// The startsWith check below compares against this same normalized root, so it must be
		// normalized here.
		Path dir = Paths.get(target.getPath()).toAbsolutePath().normalize();
		if (!Files.isDirectory(dir)) {
			if (create != ShallCreateDirectoryCallback.CREATE) {
				throw new IOException("the directory doesn't exist: " + dir);
			}
			Files.createDirectories(dir);
		} else if (clear == ShallClearDirectoryCallback.CLEAR) {
			target.deleteIfExists();
			Files.createDirectories(dir);
		}
		try (InputStream in = Files.newInputStream(Paths.get(zipFile.getPath())); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// E.g. "../x.txt" resolves above dir and fails the check, while "a/../b.txt"
				// normalizes to dir/b.txt and passes.
				Path out = dir.resolve(entry.getName()).normalize();
				if (!out.startsWith(dir)) {
					throw new IOException("the entry lies outside the directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(out);
				} else {
					// Archives can list files without their directory entries, so missing parent
					// folders are created here.
					Files.createDirectories(out.getParent());
					// Reads the zip stream only to the end of the current entry, so the loop then
					// continues with getNextEntry.
					Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
