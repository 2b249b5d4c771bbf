/*
 * Holds one export target as an immutable pair of a directory and an export type, both
 * null-checked when built through of. Equality and hashing go through the directory's path string
 * and the type's equals, so two configs for the same normalized path and type count as one, e.g.
 * in a set.
 */
package com.calnolio.fi_report.export;

import java.util.Objects;

import com.calnolio.file.DirectoryPath;

import org.jetbrains.annotations.NotNull;

/**
 * Where a report is exported to and as what: the directory the files are written into and the
 * export type.
 */
public final class ExportConfig {

	@NotNull
	private final DirectoryPath directory;
	@NotNull
	private final ExportType exportType;

	private ExportConfig(@NotNull DirectoryPath directory, @NotNull ExportType exportType) {
		this.directory = Objects.requireNonNull(directory);
		this.exportType = Objects.requireNonNull(exportType);
	}

	@NotNull
	public static ExportConfig of(@NotNull DirectoryPath directory, @NotNull ExportType exportType) {
		return new ExportConfig(directory, exportType);
	}

	@NotNull
	public DirectoryPath getDirectory() {
		return directory;
	}

	@NotNull
	public ExportType getExportType() {
		return exportType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExportConfig)) {
			return false;
		}
		ExportConfig other = (ExportConfig) o;
		// Compares path strings rather than DirectoryPath objects, so a DirectoryPath subclass
		// with the same path still matches.
		return Objects.equals(directory.getPath(), other.directory.getPath()) && exportType.equals(other.exportType);
	}

	@Override
	public int hashCode() {
		// Hashes the same two parts that equals compares, so equal configs get equal hashes.
		return Objects.hash(directory.getPath(), exportType);
	}

	@Override
	public String toString() {
		// E.g. a PDF export into /tmp/out prints as "/tmp/out (pdf)".
		return directory.getPath() + " (" + exportType.getFileExtension() + ")";
	}
}
