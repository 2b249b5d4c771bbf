package ln.imdb;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import ln.base_data.num.Int32;
import ln.imdb.locking.LockManager;
import ln.imdb.module.ModuleKey;
import ln.imdb.veto.KillingVetoRegistry;

/**
 * One module database: a root object, its revisions, locks and the executor of its accesses.
 */
public class ModuleIMDB {

	private final Database database;
	private final ModuleKey moduleKey;
	private final Object root;
	private final ReentrantReadWriteLock accessLock = new ReentrantReadWriteLock(true);
	private final LockManager lockManager = new LockManager();
	private final SwapStore swapStore = new SwapStore();
	private final KillingVetoRegistry killingVetoRegistry = new KillingVetoRegistry();
	private final DatabaseAccessExecutor executor = new DatabaseAccessExecutor(this);
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
	private Revision currentRevision = new Revision(0, null);
	private long lastRevisionID;

	public ModuleIMDB(Database database, ModuleKey moduleKey, Object root) {
		this.database = Objects.requireNonNull(database);
		this.moduleKey = Objects.requireNonNull(moduleKey);
		this.root = Objects.requireNonNull(root);
	}

	public Database getDatabase() {
		return database;
	}

	public ModuleKey getModuleKey() {
		return moduleKey;
	}

	public Int32 getID() {
		return moduleKey.getModuleID();
	}

	public Object getRoot() {
		return root;
	}

	public LockManager getLockManager() {
		return lockManager;
	}

	public SwapStore getSwapStore() {
		return swapStore;
	}

	public KillingVetoRegistry getKillingVetoRegistry() {
		return killingVetoRegistry;
	}

	public DatabaseAccessExecutor getDatabaseAccessExecutor() {
		return executor;
	}

	/** The service of the given class kept with this database; created on first use. */
	public <T> T getService(Class<T> type, Supplier<? extends T> factory) {
		return type.cast(services.computeIfAbsent(type, t -> factory.get()));
	}

	ReentrantReadWriteLock getAccessLock() {
		return accessLock;
	}

	public synchronized Revision getCurrentRevision() {
		return currentRevision;
	}

	/** The revision a new write transaction works on. */
	public synchronized Revision nextRevision() {
		return new Revision(++lastRevisionID, currentRevision);
	}

	/** Called when a write transaction on the given revision has been committed. */
	public synchronized void committed(Revision revision) {
		currentRevision = revision;
	}

	/**
	 * Runs a read access in another thread and waits for its result; the caller may itself be
	 * inside a read access.
	 */
	public Object executeParallelAndWait(DatabaseAccess access)
			throws DatabaseAccessException, DatabaseException, TimeoutException {
		CompletableFuture<Object> future = new CompletableFuture<>();
		Thread thread = new Thread(() -> {
			try {
				future.complete(executor.execute(access));
			} catch (Throwable e) {
				future.completeExceptionally(e);
			}
		}, "parallel " + access.getName());
		thread.start();
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new DatabaseAccessException(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof DatabaseAccessException) {
				throw (DatabaseAccessException) cause;
			}
			if (cause instanceof DatabaseException) {
				throw (DatabaseException) cause;
			}
			if (cause instanceof TimeoutException) {
				throw (TimeoutException) cause;
			}
			throw new DatabaseAccessException(cause);
		}
	}

	@Override
	public String toString() {
		return "ModuleIMDB " + moduleKey;
	}
}
