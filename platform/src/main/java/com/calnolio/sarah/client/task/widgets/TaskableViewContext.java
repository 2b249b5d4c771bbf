package com.calnolio.sarah.client.task.widgets;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of a view opened from a task: the task, not the view's own permissions, decides
 * whether the view may be changed (e.g. only the user the task is assigned to, while it is open).
 */
public class TaskableViewContext {

	@NotNull
	private final Predicate<DetailPanelContext> writeAccess;

	/** A context that never grants write access. */
	public TaskableViewContext() {
		this(context -> false);
	}

	/** @param writeAccess decides for a panel context whether the task allows changes */
	public TaskableViewContext(@NotNull Predicate<DetailPanelContext> writeAccess) {
		this.writeAccess = writeAccess;
	}

	/** Whether the task allows the view shown in the context to be changed. */
	public boolean hasWriteAccessForTaskable(@Nullable DetailPanelContext context) {
		return writeAccess.test(context);
	}
}
