package ln.base_concurrency;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * The pool of background threads of the process (daemon threads).
 */
public final class ThreadPool {

	private static final ThreadPool INSTANCE = new ThreadPool();

	private final ThreadPoolExecutor executor;

	private ThreadPool() {
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, "ThreadPool-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), factory,
				(task, pool) -> {
					// All threads are busy and the bound is reached: wait until a thread takes the task.
					try {
						pool.getQueue().put(task);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new RejectedExecutionException(e);
					}
				});
	}

	public static ThreadPool getInstance() {
		return INSTANCE;
	}

	/** The most threads the pool runs at once. */
	public void setMaxThreads(int maxThreads) {
		executor.setMaximumPoolSize(maxThreads);
	}

	/** How many threads the pool keeps even while idle. */
	public void setCorePoolSize(int corePoolSize) {
		executor.setCorePoolSize(corePoolSize);
	}

	/** Runs the task in a background thread; the future gives its result. */
	@NotNull
	public <T> Future<T> submit(@NotNull Callable<T> task) {
		return executor.submit(task);
	}

	/** Runs the task in a background thread. */
	public void execute(@NotNull Runnable task) {
		executor.execute(task);
	}

	/** Runs the task in a background thread, after the tasks already given to the pool started. */
	public void schedule(@NotNull Runnable task) {
		executor.execute(task);
	}
}
