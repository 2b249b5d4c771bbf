package com.calnolio.sarah.server.model.xml;

import java.io.IOException;

import ln.imdb.DatabaseException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One step of a backup or restore: it writes or reads one part of the model. A step may need
 * several runs (each in its own transaction); it is run again until it reports that it is done.
 */
public abstract class XMLSequence {

	/** The state of a restore that the sequences share. */
	public static class RestoreContext {

		private final RestoreFile restoreFile;
		private final Map<Object, Object> properties = new HashMap<>();

		public RestoreContext(@NotNull RestoreFile restoreFile) {
			this.restoreFile = restoreFile;
		}

		@NotNull
		public RestoreFile getRestoreFile() {
			return restoreFile;
		}

		@Nullable
		public Object getProperty(@NotNull Object key) {
			return properties.get(key);
		}

		public void setProperty(@NotNull Object key, @Nullable Object value) {
			properties.put(key, value);
		}
	}

	/** The state of a backup that the sequences share. */
	public static class BackupContext {

		private final BackupFile backupFile;
		private final Map<Object, Object> properties = new HashMap<>();

		public BackupContext(@NotNull BackupFile backupFile) {
			this.backupFile = backupFile;
		}

		@NotNull
		public BackupFile getBackupFile() {
			return backupFile;
		}

		@Nullable
		public Object getProperty(@NotNull Object key) {
			return properties.get(key);
		}

		public void setProperty(@NotNull Object key, @Nullable Object value) {
			properties.put(key, value);
		}
	}

	/** The key of the model part (the name of its file in the backup). */
	@NotNull
	public abstract String getName();

	/** Runs one restore step; true once the part is fully restored. */
	public abstract boolean executeRestore(@NotNull RestoreContext context, @NotNull RestoreFile restoreFile) throws IOException, DatabaseException;

	/** Runs one backup step; true once the part is fully written. */
	public abstract boolean executeBackup(@NotNull BackupContext context, @NotNull BackupFile backupFile) throws IOException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getName() + "]";
	}
}
