package com.calnolio.sarah.server.start;

import com.calnolio.lisa.security.PasswordCredential;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.AbstractDatabaseManagementService;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's model: built by the model's own database management service (found as a service),
 * new on first start, else restored from the backup in the data folder ("model.zip"), and written
 * back there by the model's own backup sequences.
 */
public final class ModelStore {

	private static final String ADMINISTRATOR = "Administrator";
	private static final String PROTOCOL_ENTRY = "Modell in den Datenordner geschrieben";

	/** The opened models by key, for the servlets that back a model up on request. */
	private static final java.util.Map<ModelKey, ModelStore> OPENED = new java.util.concurrent.ConcurrentHashMap<>();

	private final AbstractDatabaseManagementService service;
	private final ModelKey modelKey;
	private final Path backupPath;

	private ModelStore(@NotNull AbstractDatabaseManagementService service, @NotNull ModelKey modelKey, @NotNull Path backupPath) {
		this.service = service;
		this.modelKey = modelKey;
		this.backupPath = backupPath;
	}

	/**
	 * Creates the model, restores it from the backup if there is one (else builds it new from the
	 * model's new-model template), and registers it with the IMDB manager.
	 *
	 * @throws IllegalStateException if no model is on the class path
	 */
	@NotNull
	public static ModelStore open(@NotNull ServerSettings settings) throws Exception {
		AbstractDatabaseManagementService service = ServiceLoader.load(AbstractDatabaseManagementService.class,
			ModelStore.class.getClassLoader()).findFirst().orElseThrow(() -> new IllegalStateException(
				"no model on the class path: no service " + AbstractDatabaseManagementService.class.getName()));
		ModelKey modelKey = new ModelKey(settings.getModelName());
		service.setModelKey(modelKey);
		Database database = new Database(modelKey);
		database.createIMDB(Int32.valueOf(0), null);
		IMDBManager.instance().registerDatabase(database);
		ModelStore store = new ModelStore(service, modelKey, settings.getDataDir().resolve("model.zip"));
		if (store.hasBackup()) {
			try (RestoreFile restoreFile = new RestoreFile(store.backupPath)) {
				service.restore(restoreFile);
			}
		} else {
			Path empty = settings.getDataDir().resolve("empty-model.zip");
			try (BackupFile template = new BackupFile(empty)) {
				service.writeNewModelTemplate(template);
			}
			try (RestoreFile emptyBackup = new RestoreFile(empty)) {
				service.create(emptyBackup);
			} finally {
				Files.deleteIfExists(empty);
			}
		}
		boolean restored = store.hasBackup();
		store.write("model initialized", () -> {
			ModelRoot.current().setModelInitialized(true);
			ModelRoot.current().getOperationProtocol().add(restored ? "Server gestartet, Modell aus dem Datenordner gelesen"
				: "Server gestartet, Modell neu angelegt");
			return null;
		});
		OPENED.put(modelKey, store);
		return store;
	}

	/** The opened model of the key; null where this server opened none. */
	@Nullable
	public static ModelStore get(@NotNull ModelKey modelKey) {
		return OPENED.get(modelKey);
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	public boolean hasBackup() {
		return Files.isRegularFile(backupPath);
	}

	/**
	 * Creates the first user, with all permissions, where the model has no user yet.
	 *
	 * @return a message saying what was done, or null where the model has users already
	 * @throws IllegalStateException where a user is needed but no password is given; no user is created
	 */
	@Nullable
	public String createFirstUserIfNone(@Nullable String loginName, @Nullable String password) throws Exception {
		return (String) write("create first user", () -> {
			if (ModelRoot.current().getUserModel().getUserIterator().hasNext()) {
				return null;
			}
			if (loginName == null || password == null || password.isEmpty()) {
				throw new IllegalStateException("The model has no user and the first user's login name or password is not set"
					+ " (settings summa.server.user and summa.server.password): no user was created.");
			}
			User user = new User(Name.valueOf(loginName));
			user.setHasAllPermissions(true);
			user.setDatabaseAccessRole(DatabaseAccessRole.EDITOR);
			user.setUserAdministrationRole(UserAdministrationRole.MASTER);
			user.getAuthenticationDelegate().setUseExternalAuthentication(false, PasswordCredential.create(password));
			return "Created the first user '" + loginName + "' with all permissions.";
		});
	}

	/**
	 * Writes the model into the backup by its own backup sequences; the former backup is replaced
	 * only once the new one is complete. The operation protocol tells of it: at once, or, asked for
	 * within a read access of the model (a backup on request), in a write access after that one.
	 */
	public synchronized void backup() throws Exception {
		Path next = backupPath.resolveSibling(backupPath.getFileName() + ".new");
		Files.createDirectories(backupPath.getParent());
		DatabaseAccess reading = DatabaseAccess.isInProgress() ? DatabaseAccess.current() : null;
		if (reading == null) {
			write("operation protocol", () -> {
				ModelRoot.current().getOperationProtocol().add(PROTOCOL_ENTRY);
				return null;
			});
		} else {
			reading.addScheduledPostDatabaseAccessRunner("operation protocol",
				new ScheduledSingleMAPostDatabaseAccessRunner("operation protocol", false) {
					@Override
					public void run() {
						ModelRoot.current().getOperationProtocol().add(PROTOCOL_ENTRY);
					}
				});
		}
		try {
			try (BackupFile backupFile = new BackupFile(next)) {
				service.backup(backupFile);
			}
			Files.move(next, backupPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(next);
		}
	}

	private Object write(@NotNull String name, @NotNull Callable<?> callable) throws Exception {
		try {
			return IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor()
				.execute(SarahWriteAccess.createSarahWriteAccess(ADMINISTRATOR, name, callable));
		} catch (ln.imdb.DatabaseAccessException e) {
			if (e.getTargetException() instanceof Exception) {
				throw (Exception) e.getTargetException();
			}
			throw e;
		}
	}
}
