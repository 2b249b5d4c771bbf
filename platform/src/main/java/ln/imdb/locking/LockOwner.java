/*
 * Describes who holds a lock as a kind, a user name and, for identifier locks, an identifier. The
 * four static factories are the only way to build one, and each turns the user into text with
 * String.valueOf. Equality and hashing cover all three fields, so two owners match only when kind,
 * user and identifier all agree.
 */
package ln.imdb.locking;

import java.util.Objects;

import ln.base_data.text.Name;

/**
 * Who holds a lock: a user with an exclusive, shared or file lock, or a user together with an
 * identifier (for example one import run).
 */
public final class LockOwner {

	private enum Kind {
		EXCLUSIVE, SHARED, FILE, IDENTIFIER
	}

	private final Kind kind;
	private final String userName;
	private final String identifier;

	private LockOwner(Kind kind, String userName, String identifier) {
		this.kind = kind;
		// String.valueOf never yields null, so a null user reaches here as the text "null" and is
		// accepted.
		this.userName = Objects.requireNonNull(userName);
		this.identifier = identifier;
	}

	public static LockOwner createExclusiveLockOwner(Object userName) {
		return new LockOwner(Kind.EXCLUSIVE, String.valueOf(userName), null);
	}

	public static LockOwner createSharedLockOwner(Object userName) {
		return new LockOwner(Kind.SHARED, String.valueOf(userName), null);
	}

	public static LockOwner createFileLockOwner(Object userName) {
		return new LockOwner(Kind.FILE, String.valueOf(userName), null);
	}

	public static LockOwner createIdentifierLockOwner(Object userName, String identifier) {
		// Only identifier owners must carry an identifier; the other factories pass null.
		return new LockOwner(Kind.IDENTIFIER, String.valueOf(userName), Objects.requireNonNull(identifier));
	}

	public Name getNameData() {
		return Name.safeValueOf(userName);
	}

	public boolean isExclusive() {
		// Every kind but SHARED counts as exclusive, FILE and IDENTIFIER included.
		return kind != Kind.SHARED;
	}

	public boolean isFileLockOwner() {
		return kind == Kind.FILE;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LockOwner)) {
			return false;
		}
		LockOwner other = (LockOwner) o;
		// The same user with a different kind or identifier is a different owner.
		return kind == other.kind && userName.equals(other.userName) && Objects.equals(identifier, other.identifier);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, userName, identifier);
	}

	@Override
	public String toString() {
		return kind + " lock of " + userName + (identifier == null ? "" : " (" + identifier + ")");
	}
}
