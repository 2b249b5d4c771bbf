package com.calnolio.sarah.server.threading;

import com.calnolio.permission.SecurityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ln.imdb.DatabaseAccess;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * The threads of the server that work on parts of a request in parallel (one per processor, at
 * least two). The threads are daemons. A task the submitting thread waits for runs with that
 * thread's transaction, database access and security manager; a scheduled one, which nobody waits
 * for, runs without them.
 */
public final class SarahRequestThreadPool {

	private static final SarahRequestThreadPool INSTANCE = new SarahRequestThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()));

	private final ThreadPoolExecutor executor;

	private SarahRequestThreadPool(int threads) {
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, "SarahRequestThread-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory);
	}

	@NotNull
	public static SarahRequestThreadPool getInstance() {
		return INSTANCE;
	}

	/** The number of threads working in parallel. */
	public int getCorePoolSize() {
		return executor.getCorePoolSize();
	}

	@NotNull
	public <T> Future<T> submit(@NotNull Callable<T> task) {
		return executor.submit(carry(task));
	}

	@NotNull
	public Future<?> submit(@NotNull Runnable task) {
		return executor.submit(carry(Executors.callable(task)));
	}

	/** Runs the task in a pool thread, after the tasks scheduled before it; nobody waits for it. */
	public void schedule(@NotNull Runnable task) {
		executor.execute(task);
	}

	/** A completion service on the threads: results can be taken in the order the tasks finish. */
	@NotNull
	public <T> CompletionService<T> createCompletionService() {
		return new ExecutorCompletionService<>(task -> executor.execute(new FutureTask<>(carry(Executors.callable(task)))));
	}

	/** The task run with the transaction, database access and security manager of the calling thread. */
	@NotNull
	private static <T> Callable<T> carry(@NotNull Callable<T> task) {
		Transaction transaction = Transaction.containsTransaction() ? Transaction.current() : null;
		DatabaseAccess access = DatabaseAccess.isInProgress() ? DatabaseAccess.current() : null;
		SecurityManager securityManager = SecurityManager.getIfPresent();
		return () -> {
			Transaction formerTransaction = Transaction.containsTransaction() ? Transaction.current() : null;
			DatabaseAccess formerAccess = DatabaseAccess.isInProgress() ? DatabaseAccess.current() : null;
			SecurityManager formerSecurityManager = SecurityManager.getIfPresent();
			Transaction.restoreToThread(transaction);
			DatabaseAccess.setCurrent(access);
			SecurityManager.restoreToThread(securityManager);
			try {
				return task.call();
			} finally {
				Transaction.restoreToThread(formerTransaction);
				DatabaseAccess.setCurrent(formerAccess);
				SecurityManager.restoreToThread(formerSecurityManager);
			}
		};
	}

	/**
	 * Runs the tasks in parallel, in portions of the given size, and hands each result to the
	 * consumer (one at a time); returns when all tasks ran. The calling thread works on the portions
	 * too, so this may be called from a task of this pool.
	 *
	 * @throws IllegalStateException with the cause if a task failed (after all started portions ended)
	 */
	public <T> void executeTasks(@NotNull Collection<? extends Callable<T>> tasks, @NotNull Consumer<? super T> resultConsumer,
			int portionSize) {
		List<Supplier<T>> suppliers = new ArrayList<>();
		for (Callable<T> task : tasks) {
			suppliers.add(() -> {
				try {
					return task.call();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		}
		executeTasks(suppliers, resultConsumer, portionSize);
	}

	/** Like the Callable variant, for tasks that only supply a result. */
	public <T> void executeTasks(@NotNull List<? extends Supplier<T>> tasks, @NotNull Consumer<? super T> resultConsumer,
			int portionSize) {
		int size = Math.max(1, portionSize);
		Queue<List<? extends Supplier<T>>> portions = new ConcurrentLinkedQueue<>();
		for (int i = 0; i < tasks.size(); i += size) {
			portions.add(tasks.subList(i, Math.min(i + size, tasks.size())));
		}
		Runnable worker = () -> {
			for (List<? extends Supplier<T>> portion = portions.poll(); portion != null; portion = portions.poll()) {
				for (Supplier<T> task : portion) {
					T result = task.get();
					synchronized (resultConsumer) {
						resultConsumer.accept(result);
					}
				}
			}
		};
		List<Future<?>> helpers = new ArrayList<>();
		for (int i = 1; i < Math.min(getCorePoolSize(), portions.size()); i++) {
			helpers.add(submit(worker));
		}
		RuntimeException failure = null;
		try {
			worker.run();
		} catch (RuntimeException e) {
			portions.clear();
			failure = e;
		}
		for (Future<?> helper : helpers) {
			if (helper.cancel(false)) {
				continue;
			}
			try {
				helper.get();
			} catch (ExecutionException e) {
				portions.clear();
				if (failure == null) {
					failure = new IllegalStateException(e.getCause());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				if (failure == null) {
					failure = new IllegalStateException("interrupted while waiting for tasks", e);
				}
			}
		}
		if (failure != null) {
			throw failure instanceof IllegalStateException ? failure : new IllegalStateException(failure);
		}
	}
}
