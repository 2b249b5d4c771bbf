package com.calnolio.sarah.database.model.autoexecute;

import com.calnolio.identifiable.database.model.Identifiable;

import org.jetbrains.annotations.NotNull;

/**
 * An element that keeps the result of its automatic execution.
 *
 * @param <T> the kind of result
 */
public interface AutoStorable<T> extends Identifiable {

	/** Keeps the result of a run, replacing that of the run before. */
	void store(@NotNull T result);
}
