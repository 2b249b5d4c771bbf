package com.calnolio.sarah.server.threading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * The threads of the server that work on parts of a request in parallel (one per processor, at
 * least two). The threads are daemons; tasks run without the transaction of the submitting thread,
 * so they must only use what is handed to them.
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
		return executor.submit(task);
	}

	@NotNull
	public Future<?> submit(@NotNull Runnable task) {
		return executor.submit(task);
	}

	/** Runs the task in a pool thread, after the tasks scheduled before it; nobody waits for it. */
	public void schedule(@NotNull Runnable task) {
		executor.execute(task);
	}

	/** A completion service on the threads: results can be taken in the order the tasks finish. */
	@NotNull
	public <T> CompletionService<T> createCompletionService() {
		return new ExecutorCompletionService<>(executor);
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
			helpers.add(executor.submit(worker));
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
