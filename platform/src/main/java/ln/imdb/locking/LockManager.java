package ln.imdb.locking;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The locks held on the objects of one database: at most one owner per object.
 */
public class LockManager {

	private final Map<Object, LockOwner> owners = new IdentityHashMap<>();

	/**
	 * The owner of the lock on the object, or null if it is not locked.
	 */
	@Nullable
	public synchronized LockOwner getLockOwner(@NotNull Object object) {
		return owners.get(object);
	}

	/**
	 * Locks the object for the owner; returns false if another owner holds the lock.
	 */
	public synchronized boolean lock(@NotNull Object object, @NotNull LockOwner owner) {
		LockOwner current = owners.get(object);
		if (current != null && !current.equals(owner)) {
			return false;
		}
		owners.put(object, owner);
		return true;
	}

	/**
	 * Releases the lock if the owner holds it; returns whether it did.
	 */
	public synchronized boolean unlock(@NotNull Object object, @NotNull LockOwner owner) {
		LockOwner current = owners.get(object);
		if (current == null || !current.equals(owner)) {
			return false;
		}
		owners.remove(object);
		return true;
	}

	/**
	 * The locked objects of the class (or a subclass) with their lock owners.
	 */
	@NotNull
	public synchronized <T> Map<T, LockOwner> getLocksByClass(@NotNull Class<T> type) {
		Map<T, LockOwner> result = new IdentityHashMap<>();
		owners.forEach((object, owner) -> {
			if (type.isInstance(object)) {
				result.put(type.cast(object), owner);
			}
		});
		return result;
	}

	/** Releases every lock the owner holds. */
	public synchronized void unlockAll(@NotNull LockOwner owner) {
		owners.values().removeIf(owner::equals);
	}

	public synchronized boolean holdsLock(@NotNull Object object, @NotNull LockOwner owner) {
		return owner.equals(owners.get(object));
	}
}
