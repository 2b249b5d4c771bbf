package com.calnolio.fi_api.category;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Proof of an exclusive lock acquired through the lock API: identified by a random UUID, passed
 * along with changes of the locked element and used to release the lock.
 */
public final class UniqueLock implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public final UUID uuid;

	/**
	 * A new lock with a random UUID.
	 */
	public UniqueLock() {
		this(UUID.randomUUID());
	}

	public UniqueLock(@NotNull UUID uuid) {
		this.uuid = Objects.requireNonNull(uuid);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UniqueLock other && uuid.equals(other.uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public String toString() {
		return "UniqueLock[" + uuid + "]";
	}
}
