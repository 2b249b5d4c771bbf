package com.calnolio.sarah.database.model.xml;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.user.database.model.UserMetaDataRestoreContext;

import java.io.IOException;
import java.util.List;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a model and names the sequences that back it up and restore it, sub model by sub model
 * in the order of the XML keys.
 */
public abstract class AbstractDatabaseManagementService {

	private ModelKey modelKey;

	public abstract LegacyXMLUpdateHandler createLegacyUpdateHandler();

	public abstract UserMetaDataRestoreContext createUserMetaDataRestoreContext();

	public abstract ModelRoot createModel() throws IOException;

	protected abstract List<String> getRestoreXMLKeys(XMLRestoreContext context);

	protected abstract List<String> getBackupXMLKeys(XMLBackupContext context);

	protected abstract XMLSequence getRestoreXMLSequence(String modelName);

	protected abstract XMLSequence getBackupXMLSequence(XMLBackupContext context, String modelName);

	protected abstract XMLSequence getAppFileSequence();

	/** Called once all sub models are restored. */
	protected void restoreFinished(XMLRestoreContext restoreContext) throws DatabaseAccessException, DatabaseException,
		TimeoutException {
		for (XMLRestoreContext.RestoreFinishedListener listener : restoreContext.getRestoreFinishedListenerList()) {
			listener.restoreFinished(restoreContext);
		}
	}

	/**
	 * @throws IllegalArgumentException if no sequence is known for the key
	 */
	protected XMLSequence getXMLSequence(String modelName) {
		throw new IllegalArgumentException("no sequence for " + modelName);
	}

	/** The sequence for a sub model the restore file lacks; by default it restores nothing. */
	protected XMLSequence getRestoreXMLSequenceSubModelMissing(XMLRestoreContext restoreContext, String modelName) {
		return new XMLSequence() {
			@NotNull
			@Override
			public String getName() {
				return modelName;
			}

			@Override
			public boolean executeRestore(@NotNull RestoreContext context, @NotNull RestoreFile restoreFile) {
				return true;
			}

			@Override
			public boolean executeBackup(@NotNull BackupContext context, @NotNull BackupFile backupFile) {
				return true;
			}
		};
	}

	/** Binds the service to the model it manages. */
	public void setModelKey(@NotNull ModelKey modelKey) {
		this.modelKey = modelKey;
	}

	/**
	 * @throws IllegalStateException if the service is bound to no model yet
	 */
	@NotNull
	public ModelKey getModelKey() {
		if (modelKey == null) {
			throw new IllegalStateException("no model bound");
		}
		return modelKey;
	}
}
