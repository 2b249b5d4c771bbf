package ln.imdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;

/**
 * Code run against a module database inside one transaction. Run it with
 * {@link DatabaseAccessExecutor#execute(DatabaseAccess)}: a write access commits what it changed
 * when execute returns and rolls it back when execute throws.
 */
public abstract class DatabaseAccess {

	/** Code run inside a database access. */
	@FunctionalInterface
	public interface Executable {
		void execute() throws Exception;
	}

	private static final ThreadLocal<DatabaseAccess> CURRENT = new ThreadLocal<>();
	private static final String PENDING = ".pending";

	private final String name;
	private ModuleIMDB imdb;
	private Object result;
	private boolean scheduledExecutionEnabled = true;
	private Set<Object> newCreated = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<String, PostDatabaseAccessRunner> postRunners = new LinkedHashMap<>();
	private final Map<String, PostDatabaseAccessRunner> scheduledRunners = new LinkedHashMap<>();

	protected DatabaseAccess(String name) {
		this.name = name;
	}

	/** The code of this access. */
	protected abstract void execute() throws Exception;

	/** The transaction the access runs in (valid while execute runs). */
	protected ln.imdb.txn.Transaction getTxn() {
		return ln.imdb.txn.Transaction.current();
	}

	/** Whether this access may change the database; read accesses may run in parallel. */
	public boolean isWriteAccess() {
		return false;
	}

	public WriteTransaction.ExecutionPriority getExecutionPriority() {
		return WriteTransaction.ExecutionPriority.NORMAL;
	}

	public static DatabaseAccess current() {
		DatabaseAccess access = CURRENT.get();
		if (access == null) {
			throw new IllegalStateException("no database access in this thread");
		}
		return access;
	}

	public static boolean isInProgress() {
		return CURRENT.get() != null;
	}

	/** Makes the access (e.g. that of the thread a task works for) the current one of this thread; null removes it. */
	public static void setCurrent(DatabaseAccess access) {
		if (access == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(access);
		}
	}

	public String getName() {
		return name;
	}

	void setIMDB(ModuleIMDB imdb) {
		this.imdb = imdb;
	}

	public ModuleIMDB getIMDB() {
		if (imdb == null) {
			throw new IllegalStateException("database access " + name + " is not running");
		}
		return imdb;
	}

	public ModelKey getModelKey() {
		return getIMDB().getModuleKey().getModelKey();
	}

	public Object getRoot() {
		return getIMDB().getRoot();
	}

	public Object getResult() {
		return result;
	}

	protected void setResult(Object result) {
		this.result = result;
	}

	/** Called by persistent objects created during this access. */
	public void registerNewCreated(Object object) {
		newCreated.add(object);
	}

	/** Whether the object was created during this access. */
	public boolean isNewCreated(Object object) {
		return newCreated.contains(object);
	}

	/**
	 * Makes the accesses that share the set (the steps of one build of a model) count as one: the
	 * objects created in each are new in all. Called before the access runs.
	 */
	public void shareNewCreated(Set<Object> created) {
		this.newCreated = created;
	}

	/**
	 * Runs the action on the object, or, where the object was created in the running access (it may
	 * still be in its constructor, its fields not yet set), once at the end of the access; the
	 * owner's pending objects are kept in the transaction.
	 */
	public static <T> void runWhenWhole(Object owner, T object, Consumer<T> action) {
		if (!isInProgress() || !current().isNewCreated(object)) {
			action.accept(object);
			return;
		}
		runAtEnd(owner, object, action);
	}

	/** Runs the action on the object once at the end of the running access, or at once outside of one. */
	public static <T> void runAtEnd(Object owner, T object, Consumer<T> action) {
		if (!isInProgress()) {
			action.accept(object);
			return;
		}
		Set<T> pending = ln.imdb.txn.Transaction.current().computeContextIfAbsent(owner, PENDING,
			() -> Collections.newSetFromMap(new IdentityHashMap<>()));
		pending.add(object);
		current().addPostDatabaseAccessRunner(owner.getClass().getName() + PENDING, () -> {
			List<T> whole = new ArrayList<>(pending);
			pending.clear();
			whole.forEach(action);
		});
	}

	/** Runs the action now on the owner's objects waiting for the end of the running access. */
	public static <T> void runPending(Object owner, Consumer<T> action) {
		Set<T> pending = ln.imdb.txn.Transaction.containsTransaction() ? ln.imdb.txn.Transaction.current().getContext(owner, PENDING, null) : null;
		if (pending != null) {
			List<T> whole = new ArrayList<>(pending);
			pending.clear();
			whole.forEach(action);
		}
	}

	/** Drops the object from the owner's objects waiting for {@link #runWhenWhole}. */
	public static void forgetPending(Object owner, Object object) {
		if (ln.imdb.txn.Transaction.containsTransaction()) {
			Set<?> pending = ln.imdb.txn.Transaction.current().getContext(owner, PENDING, null);
			if (pending != null) {
				pending.remove(object);
			}
		}
	}

	/** Adds a runner run once at the end of this access, before commit; a name is kept once until its runner runs. */
	public void addPostDatabaseAccessRunner(String key, PostDatabaseAccessRunner runner) {
		postRunners.putIfAbsent(key, runner);
	}

	public PostDatabaseAccessRunner getPostDatabaseAccessRunner(String key) {
		return postRunners.get(key);
	}

	/** Adds a runner run in the background after this access committed; a name is kept once. */
	public void addScheduledPostDatabaseAccessRunner(String key, PostDatabaseAccessRunner runner) {
		scheduledRunners.putIfAbsent(key, runner);
	}

	public PostDatabaseAccessRunner getScheduledPostDatabaseAccessRunner(String key) {
		return scheduledRunners.get(key);
	}

	/** Takes over the scheduled runners of another access (none: null, e.g. before a first batch) that haven't been added here. */
	public void addAllScheduledPostDatabaseAccessRunners(DatabaseAccess other) {
		if (other == null) {
			return;
		}
		for (Map.Entry<String, PostDatabaseAccessRunner> entry : other.scheduledRunners.entrySet()) {
			scheduledRunners.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	public void setIsScheduledExecutionEnabled(boolean enabled) {
		this.scheduledExecutionEnabled = enabled;
	}

	public boolean isScheduledExecutionEnabled() {
		return scheduledExecutionEnabled;
	}

	/**
	 * Runs the post runners, including those added while they run; a runner leaves once it runs, so one added under its
	 * name afterwards (e.g. the notifications a later runner schedules) runs too.
	 */
	void runPostRunners() {
		while (!postRunners.isEmpty()) {
			postRunners.remove(postRunners.keySet().iterator().next()).run();
		}
	}

	/**
	 * Lets write accesses that wait for the database run in the middle of this running read access
	 * (see {@link DatabaseAccessExecutor}); afterwards this access reads the then current revision,
	 * so objects read before may have changed or been removed.
	 *
	 * @return whether the access was renewed; false for a write access or when nobody waits
	 */
	public boolean renewIfWritersWait() {
		if (current() != this) {
			throw new IllegalStateException("database access " + name + " is not running in this thread");
		}
		return getIMDB().getDatabaseAccessExecutor().renewReadAccess(this);
	}

	Map<String, PostDatabaseAccessRunner> getScheduledRunners() {
		return scheduledRunners;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name;
	}
}
