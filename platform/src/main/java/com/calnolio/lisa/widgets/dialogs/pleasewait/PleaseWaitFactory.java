package com.calnolio.lisa.widgets.dialogs.pleasewait;

import com.calnolio.lisa.ui.UIContext;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs tasks that may take a while: a please-wait dialog appears only if the task does not end within a moment.
 */
public final class PleaseWaitFactory {

	/** The time a task may take before the dialog appears, in milliseconds. */
	public static final long SHOW_DELAY_MILLIS = 400;

	private PleaseWaitFactory() {
	}

	public static void showIfNecessary(@Nullable UIContext context, @NotNull Data<?> message, @NotNull Runnable task) {
		showIfNecessary(context, message, task, null);
	}

	/** @param status a status to show in the dialog from the start; null for none */
	public static void showIfNecessary(@Nullable UIContext context, @NotNull Data<?> message, @NotNull Runnable task, @Nullable Data<?> status) {
		builder(context, message, status).setTask(task).buildAndShow();
	}

	/**
	 * @return the task's result
	 * @throws ExecutionException holding the checked exception the task failed with
	 */
	public static <T> T showIfNecessary(@Nullable UIContext context, @NotNull Data<?> message, @NotNull Callable<T> task)
			throws ExecutionException {
		return showIfNecessary(context, message, task, null);
	}

	/**
	 * @return the task's result
	 * @throws ExecutionException holding the checked exception the task failed with
	 */
	public static <T> T showIfNecessary(@Nullable UIContext context, @NotNull Data<?> message, @NotNull Callable<T> task,
			@Nullable Data<?> status) throws ExecutionException {
		try {
			return builder(context, message, status).run(() -> {
				try {
					return task.call();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new CheckedTaskFailure(e);
				}
			});
		} catch (CheckedTaskFailure e) {
			throw new ExecutionException(e.getCause().getMessage(), e.getCause());
		}
	}

	/** Carries a checked exception of a task out of the please-wait run. */
	private static final class CheckedTaskFailure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		CheckedTaskFailure(Exception cause) {
			super(cause);
		}
	}

	/** Runs the task with the please-wait dialog shown from the start. */
	public static void showDialog(@Nullable UIContext context, @NotNull Data<?> message, @NotNull Runnable task, @Nullable Data<?> status) {
		builder(context, message, status).setShowDelay(0).setTask(task).buildAndShow();
	}

	private static PleaseWaitBuilder builder(UIContext context, Data<?> message, Data<?> status) {
		PleaseWaitBuilder builder = new PleaseWaitBuilder().setUiContext(context).setMessage(message).setShowDelay(SHOW_DELAY_MILLIS);
		if (status != null && !status.isNIL()) {
			PleaseWaitStatusForwarder forwarder = new PleaseWaitStatusForwarder();
			forwarder.statusChanged(new com.calnolio.lisa.util.status.Status(status, null));
			builder.setStatusForwarder(forwarder);
		}
		return builder;
	}
}
