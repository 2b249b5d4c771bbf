package com.calnolio.sarah.shared.delayedExecution;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One parameter of a scheduled task as shown to the user: its label and its value (e.g. a view of
 * the element, a period, a flag).
 */
public final class TaskParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Data label;
	@Nullable
	private final Serializable value;

	public TaskParameter(@NotNull Data label, @Nullable Object value) {
		this.label = Objects.requireNonNull(label);
		if (value != null && !(value instanceof Serializable)) {
			throw new IllegalArgumentException("value of task parameter " + label + " can't be sent: " + value.getClass());
		}
		this.value = (Serializable) value;
	}

	@NotNull
	public Data getLabel() {
		return label;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label + ": " + value;
	}
}
