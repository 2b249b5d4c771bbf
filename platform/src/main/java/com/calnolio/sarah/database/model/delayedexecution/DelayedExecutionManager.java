package com.calnolio.sarah.database.model.delayedexecution;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.StateModelEvent;
import com.calnolio.sarah.shared.SarahKeys;

import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * The delayed execution tasks of one model database: those still waiting to run and those that ran, each in the
 * order they were scheduled. Each change of them is told to the state view ("Geplante Aktionen").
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
			tellStateView();
		}
	}

	public synchronized void remove(@NotNull DelayedExecutionTask task) {
		if (tasks.remove(task)) {
			tellStateView();
		}
	}

	/** Tells the state view that the planned actions changed. */
	static void tellStateView() {
		NotificationHandler.current().schedule(new StateModelEvent(SarahKeys.Constants.StateType.ScheduledTasks));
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
