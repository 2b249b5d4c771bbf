/*
 * Pairs a model key with a session ID in a final, serializable class. The constructor rejects null
 * for either value. Equality and hash code are value-based, so the pair can key hash maps and
 * sets.
 */
package com.calnolio.common.ide.credentials;

import java.io.Serializable;
import java.util.Objects;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * The model and session a program run from the IDE works in.
 */
public final class IDEModelSessionKey implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ModelKey modelKey;
	@NotNull
	private final String sessionID;

	public IDEModelSessionKey(@NotNull ModelKey modelKey, @NotNull String sessionID) {
		// requireNonNull throws NullPointerException at construction, so equals, hashCode and
		// toString can use both fields without null checks.
		this.modelKey = Objects.requireNonNull(modelKey);
		this.sessionID = Objects.requireNonNull(sessionID);
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	@NotNull
	public String getSessionID() {
		return sessionID;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both the model key and the session ID are equal.
		return o instanceof IDEModelSessionKey && ((IDEModelSessionKey) o).modelKey.equals(modelKey)
				&& ((IDEModelSessionKey) o).sessionID.equals(sessionID);
	}

	@Override
	public int hashCode() {
		return 31 * modelKey.hashCode() + sessionID.hashCode();
	}

	@Override
	public String toString() {
		return modelKey + "/" + sessionID;
	}
}
