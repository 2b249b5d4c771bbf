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
