/*
 * Both deletions check a global permission first and then hand each task to remove. That step
 * takes the task off the manager, registers an undo on the current transaction that schedules the
 * task again, and kills the model object.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionManager;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionTask;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DelayedExecutionServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.i18n.UIText;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Removes tasks from the model's delayed execution: they leave the manager's list (restored on
 * rollback) and the model.
 */
public class DelayedExecutionServletImpl extends AbstractIMDBServlet implements DelayedExecutionServlet {

	/** Removes every task that hasn't run yet. */
	@Override
	public void deleteAllPlannedTasks() throws ServerAccessException {
		checkPermission();
		// Tasks go through remove one at a time, so each gets its own undo entry.
		DelayedExecutionManager manager = DelayedExecutionManager.getInstance();
		for (DelayedExecutionTask task : manager.getScheduledTasks()) {
			remove(manager, task);
		}
	}

	@Override
	public void deletePlannedTask(long taskObjectID) throws ServerAccessException {
		checkPermission();
		// The permission check runs before the lookup, so a caller without the permission gets the
		// permission error even for an unknown ID.
		remove(DelayedExecutionManager.getInstance(), ServletObjects.find(taskObjectID, DelayedExecutionTask.class));
	}

	private static void remove(@NotNull DelayedExecutionManager manager, @NotNull DelayedExecutionTask task) throws ServerAccessException {
		manager.remove(task);
		// The undo is registered before kill, so a rollback of the transaction puts the task back
		// on the manager's list, also when kill fails below.
		Transaction.current().addUndo(() -> manager.schedule(task));
		try {
			// When kill refuses, its exception is wrapped; the removal and its undo are already
			// recorded by then.
			task.kill();
		} catch (IllegalUserActionException e) {
			throw new ServerAccessException(e);
		}
	}

	private static void checkPermission() throws ServerAccessException {
		// The permission is not tied to a task; it is checked once per call against the current
		// security manager.
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.SCHEDULED_TRANSACTION_PERMISSION)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, geplante Aktionen zu entfernen."));
		}
	}
}
