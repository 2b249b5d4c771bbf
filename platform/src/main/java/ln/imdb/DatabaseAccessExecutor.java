package ln.imdb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

/**
 * Runs database accesses on one module database. Write accesses run one at a time, read accesses
 * in parallel with each other.
 */
public class DatabaseAccessExecutor {

	private static final long LOCK_TIMEOUT_SECONDS = 60;

	private static final ExecutorService SCHEDULER = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "scheduled post database access runner");
		thread.setDaemon(true);
		return thread;
	});

	private final ModuleIMDB imdb;

	public DatabaseAccessExecutor(ModuleIMDB imdb) {
		this.imdb = imdb;
	}

	/**
	 * Runs the access and returns its result.
	 *
	 * @throws DatabaseAccessException what the access threw (it was rolled back)
	 * @throws TimeoutException if the database couldn't be locked in time
	 */
	public Object execute(DatabaseAccess access) throws DatabaseAccessException, DatabaseException, TimeoutException {
		return execute(access, true);
	}

	/**
	 * Runs the access and returns its result.
	 *
	 * @param wait whether to wait for the database while other accesses hold it; without waiting a busy
	 *             database fails at once with a TimeoutException
	 */
	public Object execute(DatabaseAccess access, boolean wait) throws DatabaseAccessException, DatabaseException, TimeoutException {
		if (DatabaseAccess.isInProgress()) {
			throw new DatabaseException("database access " + access.getName() + " started inside "
				+ DatabaseAccess.current().getName());
		}
		boolean write = access.isWriteAccess();
		Lock lock = write ? imdb.getAccessLock().writeLock() : imdb.getAccessLock().readLock();
		try {
			if (!(wait ? lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS) : lock.tryLock())) {
				throw new TimeoutException("database " + imdb.getModuleKey() + " not available for " + access.getName());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TimeoutException("interrupted while waiting for " + imdb.getModuleKey());
		}
		try {
			Transaction transaction = write
				? WriteTransaction.beginWrite(imdb, access.getExecutionPriority())
				: Transaction.beginRead(imdb);
			access.setIMDB(imdb);
			DatabaseAccess.setCurrent(access);
			try {
				access.execute();
				access.runPostRunners();
			} catch (DatabaseException e) {
				rollback(transaction, e);
				throw e;
			} catch (Throwable e) {
				rollback(transaction, e);
				throw new DatabaseAccessException(e);
			} finally {
				DatabaseAccess.setCurrent(null);
			}
			currentTransaction(transaction).commit();
		} finally {
			lock.unlock();
		}
		if (access.isScheduledExecutionEnabled()) {
			List<PostDatabaseAccessRunner> runners = new ArrayList<>(access.getScheduledRunners().values());
			for (PostDatabaseAccessRunner runner : runners) {
				if (runner instanceof DatabaseAccessPostRunner) {
					SCHEDULER.execute(() -> runInOwnAccess((DatabaseAccessPostRunner) runner));
				} else {
					SCHEDULER.execute(runner::run);
				}
			}
		}
		return access.getResult();
	}

	/** The transaction the access runs in now: the started one, or the one a renewal began. */
	private static Transaction currentTransaction(Transaction started) {
		return Transaction.containsTransaction() ? Transaction.current() : started;
	}

	/** Rolls the access back; a failing undo is added to what the access threw, which stays the failure. */
	private static void rollback(Transaction started, Throwable failure) {
		try {
			currentTransaction(started).rollback();
		} catch (RuntimeException e) {
			failure.addSuppressed(e);
		}
	}

	/**
	 * Lets write accesses that wait for the database run in the middle of the given running read
	 * access: its read transaction ends, the read lock is given up and taken again (after the waiting
	 * writers, the lock being fair), and a new read transaction on the then current revision begins.
	 * Objects read before may have changed or been removed afterwards.
	 *
	 * @return whether the access was renewed; false for a write access or when nobody waits
	 */
	boolean renewReadAccess(DatabaseAccess access) {
		if (access.isWriteAccess() || !imdb.getAccessLock().hasQueuedThreads()) {
			return false;
		}
		Transaction.current().commit();
		imdb.getAccessLock().readLock().unlock();
		imdb.getAccessLock().readLock().lock();
		Transaction.beginRead(imdb);
		return true;
	}

	private void runInOwnAccess(DatabaseAccessPostRunner runner) {
		DatabaseAccess access = runner.createDatabaseAccess();
		try {
			execute(access);
		} catch (DatabaseAccessException | DatabaseException | TimeoutException e) {
			throw new IllegalStateException("scheduled access " + access.getName() + " failed", e);
		}
	}
}
