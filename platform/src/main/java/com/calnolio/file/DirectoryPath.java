package com.calnolio.file;

/**
 * The absolute path of a directory in the local file system.
 */
public class DirectoryPath implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	protected DirectoryPath(String path) {
		this.path = java.nio.file.Paths.get(java.util.Objects.requireNonNull(path, "path")).toAbsolutePath().normalize().toString();
	}

	/** The directory at the path (made absolute). */
	public static DirectoryPath of(String path) {
		return new DirectoryPath(path);
	}

	/** The absolute path as the operating system writes it. */
	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && path.equals(((DirectoryPath) o).path);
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
