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

	/** Whether the directory holds nothing (also when it doesn't exist). */
	public boolean isEmpty() throws java.io.IOException {
		java.nio.file.Path dir = java.nio.file.Paths.get(path);
		if (!java.nio.file.Files.isDirectory(dir)) {
			return true;
		}
		try (java.util.stream.Stream<java.nio.file.Path> entries = java.nio.file.Files.list(dir)) {
			return entries.findAny().isEmpty();
		}
	}

	/** Deletes the directory with all it holds, if it exists. */
	public void deleteIfExists() throws java.io.IOException {
		java.nio.file.Path dir = java.nio.file.Paths.get(path);
		if (!java.nio.file.Files.exists(dir)) {
			return;
		}
		try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(dir)) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.sorted(java.util.Comparator.reverseOrder())::iterator) {
				java.nio.file.Files.delete(p);
			}
		}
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
