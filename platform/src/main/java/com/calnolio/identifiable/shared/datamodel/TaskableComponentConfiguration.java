/*
 * Immutable, serializable value saying whether a tree node carries tasks and how many. Instances
 * come only from the two factories, so a non-taskable one always has a count of zero.
 */
package com.calnolio.identifiable.shared.datamodel;

import java.io.Serializable;

/**
 * Tells whether a tree node carries tasks, and how many.
 */
public final class TaskableComponentConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean taskable;
	private final int taskCount;

	private TaskableComponentConfiguration(boolean taskable, int taskCount) {
		this.taskable = taskable;
		this.taskCount = taskCount;
	}

	/**
	 * There is no range check, so a zero or negative count is kept as given and still marked
	 * taskable.
	 */
	public static TaskableComponentConfiguration create(int taskCount) {
		return new TaskableComponentConfiguration(true, taskCount);
	}

	public static TaskableComponentConfiguration createNonTaskable() {
		return new TaskableComponentConfiguration(false, 0);
	}

	public boolean isTaskable() {
		return taskable;
	}

	public int getTaskCount() {
		return taskCount;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TaskableComponentConfiguration)) {
			return false;
		}
		TaskableComponentConfiguration that = (TaskableComponentConfiguration) o;
		return taskable == that.taskable && taskCount == that.taskCount;
	}

	@Override
	public int hashCode() {
		// For example, taskable with 3 tasks gives 31*1231+3 = 38164, and not taskable gives
		// 31*1237 = 38347.
		return 31 * Boolean.hashCode(taskable) + taskCount;
	}

	@Override
	public String toString() {
		return taskable ? "taskable(" + taskCount + ")" : "not taskable";
	}
}
