package ln.imdb;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import ln.base_data.num.Int32;
import ln.base_data.text.Identifier;
import ln.imdb.locking.LockManager;
import ln.imdb.module.ModuleKey;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.veto.KillingVetoRegistry;

/**
 * One module database: a root object, its revisions, locks and the executor of its accesses.
 */
public class ModuleIMDB {

	private final Database database;
	private final ModuleKey moduleKey;
	private volatile Object root;
	private final ReentrantReadWriteLock accessLock = new ReentrantReadWriteLock(true);
	private final LockManager lockManager = new LockManager();
	private final SwapStore swapStore = new SwapStore();
	private final KillingVetoRegistry killingVetoRegistry = new KillingVetoRegistry();
	private final DatabaseAccessExecutor executor = new DatabaseAccessExecutor(this);
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
	private Revision currentRevision = new Revision(0, null);
	private int lastRevisionID;

	public ModuleIMDB(Database database, ModuleKey moduleKey, Object root) {
		this.database = Objects.requireNonNull(database);
		this.moduleKey = Objects.requireNonNull(moduleKey);
		this.root = root;
	}

	/**
	 * Gives a module created without root (null) its root, e.g. one built inside a write access on
	 * this module so that its objects register here.
	 *
	 * @throws IllegalStateException if the module has a root already
	 */
	public synchronized void setRoot(Object root) {
		if (this.root != null) {
			throw new IllegalStateException(this + " has a root already");
		}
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

	/**
	 * The name of the module as an identifier: the model's name and the module id, with characters an
	 * identifier can't hold replaced by '_'.
	 */
	public Identifier getName() {
		StringBuilder name = new StringBuilder(moduleKey.getModelKey().getName().stringValue()).append('_').append(getID().intValue());
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_' && name.charAt(i) != '$') {
				name.setCharAt(i, '_');
			}
		}
		if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
			name.insert(0, '_');
		}
		return Identifier.valueOf(name.toString());
	}

	/**
	 * Counts the persistent objects reachable from the root, per class (following their fields and the
	 * collections, maps and arrays in them).
	 */
	public SnapshotReport getSnapshotReport() {
		Map<String, Integer> counts = new HashMap<>();
		Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<Object> pending = new ArrayDeque<>();
		pending.push(root);
		while (!pending.isEmpty()) {
			Object o = pending.pop();
			if (o == null || !visited.add(o)) {
				continue;
			}
			if (o instanceof PersistentObject) {
				counts.merge(o.getClass().getName(), 1, Integer::sum);
				PersistentObject po = (PersistentObject) o;
				for (int i = 0; i < po._ln_getFieldCount(); i++) {
					pending.push(po._ln_getFieldValue(i));
				}
			} else if (o instanceof Map) {
				((Map<?, ?>) o).forEach((k, v) -> {
					pending.push(k);
					pending.push(v);
				});
			} else if (o instanceof Iterable && o instanceof java.util.Collection) {
				((Iterable<?>) o).forEach(pending::push);
			} else if (o instanceof Object[]) {
				for (Object element : (Object[]) o) {
					pending.push(element);
				}
			}
		}
		return new SnapshotReport(counts);
	}

	@Override
	public String toString() {
		return "ModuleIMDB " + moduleKey;
	}
}
