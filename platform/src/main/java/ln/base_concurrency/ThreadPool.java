package ln.base_concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * The pool of background threads of the process (daemon threads).
 */
public final class ThreadPool {

	private static final ThreadPool INSTANCE = new ThreadPool();

	private final ExecutorService executor;

	private ThreadPool() {
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread(runnable, "ThreadPool-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		executor = Executors.newCachedThreadPool(factory);
	}

	public static ThreadPool getInstance() {
		return INSTANCE;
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
