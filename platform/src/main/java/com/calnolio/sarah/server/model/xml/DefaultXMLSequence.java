package com.calnolio.sarah.server.model.xml;

import java.io.IOException;

import ln.imdb.DatabaseException;

import org.jetbrains.annotations.NotNull;

/**
 * A sequence with a fixed name; subclasses write and read their part in the doExecute methods.
 */
public abstract class DefaultXMLSequence extends XMLSequence {

	private final String name;

	protected DefaultXMLSequence(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	@Override
	public String getName() {
		return name;
	}

	@Override
	public final boolean executeRestore(@NotNull RestoreContext context, @NotNull RestoreFile restoreFile) throws IOException, DatabaseException {
		return doExecuteRestore(context, restoreFile);
	}

	@Override
	public final boolean executeBackup(@NotNull BackupContext context, @NotNull BackupFile backupFile) throws IOException {
		return doExecuteBackup(context, backupFile);
	}

	/** One restore step; true once the part is fully restored. */
	protected abstract boolean doExecuteRestore(RestoreContext context, RestoreFile restoreFile) throws IOException, DatabaseException;

	/** One backup step; true once the part is fully written. */
	protected abstract boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException;
}
