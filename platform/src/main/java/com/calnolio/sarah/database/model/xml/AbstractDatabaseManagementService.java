package com.calnolio.sarah.database.model.xml;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.spi.SubModelRootProviderService;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.user.database.model.UserMetaDataRestoreContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Callable;

import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.ModuleIMDB;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a model and names the sequences that back it up and restore it, sub model by sub model
 * in the order of the XML keys.
 */
public abstract class AbstractDatabaseManagementService {

	private final Map<String, ? extends XMLSequence> platformSequences = SarahXMLSequences.create();
	private ModelKey modelKey;
	/** The objects created while a model is built (create or restore), new in all its steps. */
	private Set<Object> built;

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
	 * The sequence of a part the platform provides (users, periods, workspaces, trees ...).
	 *
	 * @throws IllegalArgumentException if no sequence is known for the key
	 */
	protected XMLSequence getXMLSequence(String modelName) {
		XMLSequence sequence = platformSequences.get(modelName);
		if (sequence == null) {
			throw new IllegalArgumentException("no sequence for " + modelName);
		}
		return sequence;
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

	/**
	 * Writes into the backup the parts a new model starts from: for each key of
	 * {@link #getNewModelXMLKeys()} the resource newmodel/KEY.xml beside the service's class, where
	 * there is one.
	 */
	public void writeNewModelTemplate(@NotNull BackupFile backupFile) throws IOException {
		for (String key : getNewModelXMLKeys()) {
			try (InputStream xml = getClass().getResourceAsStream("newmodel/" + key + ".xml")) {
				if (xml != null) {
					backupFile.storeXML(key, xml.readAllBytes());
				}
			}
		}
	}

	/**
	 * Builds a new model: createModel builds the root into the bound model's base IMDB (registered
	 * with the IMDBManager, still without root). The parts that prepare a restore while they are
	 * built find the restore context of the given backup (see writeNewModelTemplate) running. Then
	 * the sub models of {@link #getNewModelXMLKeys()} get their initial content: from the backup
	 * where it holds their part, else by their sequences for a missing sub model.
	 */
	public void create(@NotNull RestoreFile emptyBackup) throws DatabaseAccessException, DatabaseException, TimeoutException {
		XMLRestoreContext context = new XMLRestoreContext(getModelKey(), emptyBackup);
		XMLSequence.RestoreContext sequenceContext = new XMLSequence.RestoreContext(emptyBackup);
		context.begin();
		built = Collections.newSetFromMap(new IdentityHashMap<>());
		try {
			buildRoot();
			for (String key : getNewModelXMLKeys()) {
				XMLSequence sequence = emptyBackup.containsSubModelKey(key) ? getRestoreXMLSequence(key)
					: getRestoreXMLSequenceSubModelMissing(context, key);
				runUntilDone("initialize " + key, true, () -> sequence.executeRestore(sequenceContext, emptyBackup));
			}
			runUntilDone("finalize new model", true, () -> {
				XMLImportFinalizer.getGlobalXMLImportFinalizer().executeAllFinalizer();
				return true;
			});
		} finally {
			built = null;
			context.end();
		}
	}

	/**
	 * The sub models a new model fills by their sequences for a missing sub model, because the
	 * model's code expects their content to exist; by default none.
	 */
	protected List<String> getNewModelXMLKeys() {
		return List.of();
	}

	/**
	 * Builds the bound model from the backup: the root as in create, then the app file sequence, the
	 * sub models in the order of the restore keys and the parts of the sub model root providers (a
	 * part the file lacks by the sequence for missing parts), each step in a write access of its
	 * own, all inside the restore context; then the work the parts deferred to the end of the import
	 * runs and the restore finished listeners are told.
	 */
	public void restore(@NotNull RestoreFile restoreFile) throws DatabaseAccessException, DatabaseException, TimeoutException {
		XMLRestoreContext context = new XMLRestoreContext(getModelKey(), restoreFile);
		XMLSequence.RestoreContext sequenceContext = new XMLSequence.RestoreContext(restoreFile);
		context.begin();
		built = Collections.newSetFromMap(new IdentityHashMap<>());
		try {
			buildRoot();
			XMLSequence appFileSequence = getAppFileSequence();
			runUntilDone("restore AppConfig", true, () -> appFileSequence.executeRestore(sequenceContext, restoreFile));
			for (String key : getRestoreXMLKeys(context)) {
				XMLSequence sequence = restoreFile.containsSubModelKey(key) ? getRestoreXMLSequence(key)
					: getRestoreXMLSequenceSubModelMissing(context, key);
				runUntilDone("restore " + key, true, () -> sequence.executeRestore(sequenceContext, restoreFile));
			}
			for (SubModelRootProviderService provider : subModelRootProviders()) {
				for (XMLSequence providerSequence : provider.getRestoreXMLSequences()) {
					XMLSequence sequence = restoreFile.containsSubModelKey(providerSequence.getName()) ? providerSequence
						: getRestoreXMLSequenceSubModelMissing(context, providerSequence.getName());
					runUntilDone("restore " + sequence.getName(), true, () -> sequence.executeRestore(sequenceContext, restoreFile));
				}
			}
			runUntilDone("finalize restore", true, () -> {
				XMLImportFinalizer.getGlobalXMLImportFinalizer().executeAllFinalizer();
				return true;
			});
			restoreFinished(context);
		} finally {
			built = null;
			context.end();
		}
	}

	/**
	 * Writes the bound model into the backup, sub model by sub model in the order of the backup keys,
	 * then the parts of the sub model root providers, each step in a read access of its own; the
	 * caller closes the backup file.
	 */
	public void backup(@NotNull BackupFile backupFile) throws DatabaseAccessException, DatabaseException, TimeoutException {
		XMLBackupContext context = new XMLBackupContext(getModelKey(), backupFile);
		XMLSequence.BackupContext sequenceContext = new XMLSequence.BackupContext(backupFile);
		XMLSequence appFileSequence = getAppFileSequence();
		runUntilDone("backup AppConfig", false, () -> appFileSequence.executeBackup(sequenceContext, backupFile));
		for (String key : getBackupXMLKeys(context)) {
			XMLSequence sequence = getBackupXMLSequence(context, key);
			runUntilDone("backup " + key, false, () -> sequence.executeBackup(sequenceContext, backupFile));
		}
		for (SubModelRootProviderService provider : subModelRootProviders()) {
			for (XMLSequence sequence : provider.getBackupXMLSequences()) {
				runUntilDone("backup " + sequence.getName(), false, () -> sequence.executeBackup(sequenceContext, backupFile));
			}
		}
	}

	/** The modules that add sub model roots; their parts follow those of the XML keys. */
	private static Iterable<SubModelRootProviderService> subModelRootProviders() {
		return ServiceLoader.load(SubModelRootProviderService.class, AbstractDatabaseManagementService.class.getClassLoader());
	}

	private void buildRoot() throws DatabaseAccessException, DatabaseException, TimeoutException {
		ModuleIMDB imdb = IMDBManager.instance().getBaseIMDB(getModelKey());
		runUntilDone("create model", true, () -> {
			ModelRoot root = createModel();
			if (imdb.getRoot() != root) {
				imdb.setRoot(root);
			}
			return true;
		});
	}

	/**
	 * Runs the step, each time in a new access on the base IMDB of the model, until it reports it is
	 * done; a reading step asked for within a read access of the model (a backup on request) runs in that access.
	 */
	private void runUntilDone(String name, boolean write, Callable<Boolean> step)
		throws DatabaseAccessException, DatabaseException, TimeoutException {
		ModuleIMDB imdb = IMDBManager.instance().getBaseIMDB(getModelKey());
		if (!write && DatabaseAccess.isInProgress() && DatabaseAccess.current().getIMDB() == imdb) {
			try {
				boolean stepDone;
				do {
					stepDone = Boolean.TRUE.equals(step.call());
				} while (!stepDone);
			} catch (Exception e) {
				throw new DatabaseAccessException(e);
			}
			return;
		}
		Object done;
		do {
			DatabaseAccess access = write ? SarahWriteAccess.createSarahWriteAccess("Administrator", name, step)
				: SarahReadAccess.createSarahReadAccess("Administrator", name, step);
			if (built != null) {
				access.shareNewCreated(built);
			}
			done = imdb.getDatabaseAccessExecutor().execute(access);
		} while (!Boolean.TRUE.equals(done));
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
