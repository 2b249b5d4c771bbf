/*
 * Immutable key for one session on one model, usable in hash maps and sets: its identity is the
 * model key plus the session ID, while the user is carried along but plays no part in equality.
 */
package com.calnolio.sarah.shared.misc;

import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.io.Serializable;
import java.util.Objects;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names one session on one model, together with the user it belongs to.
 */
public final class ModelSessionKey implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ModelKey modelKey;
	@NotNull
	private final String sessionID;
	@Nullable
	private final UserTreeDataNode user;

	public ModelSessionKey(@NotNull ModelKey modelKey, @NotNull String sessionID, @Nullable UserTreeDataNode user) {
		this.modelKey = Objects.requireNonNull(modelKey);
		this.sessionID = Objects.requireNonNull(sessionID);
		this.user = user;
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	@NotNull
	public String getSessionID() {
		return sessionID;
	}

	@Nullable
	public UserTreeDataNode getUser() {
		return user;
	}

	@Override
	public boolean equals(Object o) {
		// Two keys with the same model and session but different users are equal, so the user
		// can't tell two keys apart.
		return o instanceof ModelSessionKey && ((ModelSessionKey) o).modelKey.equals(modelKey) && ((ModelSessionKey) o).sessionID.equals(sessionID);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, which keeps hashCode consistent with it.
		return 31 * modelKey.hashCode() + sessionID.hashCode();
	}

	@Override
	public String toString() {
		return modelKey + "/" + sessionID;
	}
}
