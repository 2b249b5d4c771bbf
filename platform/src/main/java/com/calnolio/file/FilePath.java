package com.calnolio.file;

/**
 * The absolute path of a file in the local file system.
 */
public class FilePath implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	protected FilePath(String path) {
		this.path = java.nio.file.Paths.get(java.util.Objects.requireNonNull(path, "path")).toAbsolutePath().normalize().toString();
	}

	/** The file at the path (made absolute). */
	public static FilePath of(String path) {
		return new FilePath(path);
	}

	/** The absolute path as the operating system writes it. */
	public String getPath() {
		return path;
	}

	/** Deletes the file, if it exists. */
	public void deleteIfExists() throws java.io.IOException {
		java.nio.file.Files.deleteIfExists(java.nio.file.Paths.get(path));
	}

	/** Copies the file to the target. */
	public void copyTo(FilePath target, ShallOverwriteFileCallback overwrite) throws java.io.IOException {
		java.nio.file.Path to = java.nio.file.Paths.get(target.getPath());
		if (overwrite == ShallOverwriteFileCallback.OVERWRITE) {
			java.nio.file.Files.copy(java.nio.file.Paths.get(path), to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} else {
			java.nio.file.Files.copy(java.nio.file.Paths.get(path), to);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && path.equals(((FilePath) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
