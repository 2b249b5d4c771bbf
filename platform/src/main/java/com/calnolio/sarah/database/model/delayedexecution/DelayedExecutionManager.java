package com.calnolio.sarah.database.model.delayedexecution;

import java.util.ArrayList;
import java.util.List;

import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * The delayed execution tasks of one model database: those still waiting to run and those that ran, each in the
 * order they were scheduled.
 */
public final class DelayedExecutionManager {

	private final List<DelayedExecutionTask> tasks = new ArrayList<>();

	/** The manager of the current transaction's database. */
	@NotNull
	public static DelayedExecutionManager getInstance() {
		return Transaction.current().getIMDB().getService(DelayedExecutionManager.class, DelayedExecutionManager::new);
	}

	public synchronized void schedule(@NotNull DelayedExecutionTask task) {
		if (!tasks.contains(task)) {
			tasks.add(task);
		}
	}

	public synchronized void remove(@NotNull DelayedExecutionTask task) {
		tasks.remove(task);
	}

	/** The tasks that haven't run yet. */
	@NotNull
	public synchronized List<DelayedExecutionTask> getScheduledTasks() {
		List<DelayedExecutionTask> result = new ArrayList<>();
		for (DelayedExecutionTask task : tasks) {
			if (!task.getState().isExecuted()) {
				result.add(task);
			}
		}
		return result;
	}

	/** The tasks that ran, successfully or not. */
	@NotNull
	public synchronized List<DelayedExecutionTask> getExecutedTasks() {
		List<DelayedExecutionTask> result = new ArrayList<>();
		for (DelayedExecutionTask task : tasks) {
			if (task.getState().isExecuted()) {
				result.add(task);
			}
		}
		return result;
	}
}
