/*
 * Pairs a model's key with the file its backup is written to; both are fixed at construction and
 * returned unchanged by the getters.
 */
package com.calnolio.sarah.database.model.xml;

import com.calnolio.sarah.server.model.xml.BackupFile;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * The state of the backup of a model.
 */
public class XMLBackupContext {

	private final ModelKey modelKey;
	private final BackupFile backupFile;

	public XMLBackupContext(@NotNull ModelKey modelKey, @NotNull BackupFile backupFile) {
		this.modelKey = modelKey;
		this.backupFile = backupFile;
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	@NotNull
	public BackupFile getBackupFile() {
		return backupFile;
	}
}
