/*
 * Collects the parameters of a scheduled task in the order they are added and hands them out only
 * read-only: both the list view and the iterator go through an unmodifiable wrapper, so the list
 * can change only through add.
 */
package com.calnolio.sarah.shared.delayedExecution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The parameters of a scheduled task as shown to the user, in order.
 */
public final class ParameterList implements Iterable<TaskParameter>, Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<TaskParameter> parameters = new ArrayList<>();

	public void add(@NotNull TaskParameter parameter) {
		parameters.add(parameter);
	}

	@NotNull
	public List<TaskParameter> getParameters() {
		return Collections.unmodifiableList(parameters);
	}

	public boolean isEmpty() {
		return parameters.isEmpty();
	}

	@NotNull
	@Override
	public Iterator<TaskParameter> iterator() {
		// Iterating over the unmodifiable view makes the iterator's remove throw
		// UnsupportedOperationException.
		return getParameters().iterator();
	}

	@Override
	public String toString() {
		return parameters.toString();
	}
}
