package ln.imdb.caching;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import ln.imdb.Revision;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cache of computed values that are valid per revision of the database. A value computed at a
 * revision stays valid for the later revisions based on it until a clearing recorded at one of
 * them affects its key. Only the newest revisions are kept.
 */
public class TransientCache<K extends CacheKey, V> {

	/** The number of revisions whose values and clearings are kept. */
	private static final int KEPT_REVISIONS = 16;

	private final String name;
	private final FixedEntrySizeComputable<K, V> computable;
	private final boolean writeThrough;
	private final TreeMap<Integer, RevisionState> states = new TreeMap<>();
	/** The highest revision id whose state was dropped; older revisions are unknown. */
	private long droppedUpTo = -1;
	private final AtomicInteger computing = new AtomicInteger();
	private int writeThroughCount;
	/** The memory size the cached values may take; 0 for no limit. */
	private long memoryLimit;

	/** The values computed at one revision and the clearings recorded there. */
	private static final class RevisionState {
		private final Map<Object, Object> values = new HashMap<>();
		@Nullable
		private CacheClearing clearing;
	}

	/**
	 * @param writeThrough whether a clearing carries the still valid values of the base revision
	 *                     over to its revision right away (instead of looking them up later)
	 */
	public TransientCache(@NotNull String name, @NotNull FixedEntrySizeComputable<K, V> computable, boolean writeThrough) {
		this.name = name;
		this.computable = computable;
		this.writeThrough = writeThrough;
	}

	@NotNull
	public String getName() {
		return name;
	}

	/** The value for the key as of the revision, computed if no valid one is cached. */
	public V getValue(@NotNull K key, @NotNull Revision revision) {
		Object cached = lookup(key, revision);
		if (cached != null) {
			@SuppressWarnings("unchecked")
			V value = (V) cached;
			return value;
		}
		V value;
		computing.incrementAndGet();
		try {
			value = computable.compute(key, revision);
		} finally {
			computing.decrementAndGet();
		}
		if (value != null) {
			store(revision, key.cloneKey(), value);
		}
		return value;
	}

	private synchronized Object lookup(CacheKey key, Revision revision) {
		if (states.isEmpty()) {
			return null;
		}
		// Revisions older than the oldest kept one hold nothing, so the walk ends there.
		long oldest = Math.max(states.firstKey(), droppedUpTo + 1);
		// The first revision is its own base, so the walk also ends there.
		for (Revision r = revision; r != null && r.getRevisionID() >= oldest; r = r.getBaseRevision() == r ? null : r.getBaseRevision()) {
			RevisionState state = states.get(r.getRevisionID());
			if (state == null) {
				continue;
			}
			Object value = state.values.get(key);
			if (value != null) {
				return value;
			}
			if (state.clearing != null && state.clearing.affects(key)) {
				return null;
			}
		}
		return null;
	}

	private synchronized void store(Revision revision, CacheKey key, Object value) {
		if (revision.getRevisionID() > droppedUpTo) {
			stateOf(revision).values.put(key, value);
			if (memoryLimit > 0) {
				shrinkTo(memoryLimit);
			}
		}
	}

	/** Drops the oldest revisions' values until the cached values fit the size (the newest stay). */
	private void shrinkTo(long size) {
		while (states.size() > 1 && getMemorySize() > size) {
			droppedUpTo = Math.max(droppedUpTo, states.pollFirstEntry().getKey());
		}
	}

	public synchronized long getMemoryLimit() {
		return memoryLimit;
	}

	/** Limits the memory size of the cached values (0 for no limit), dropping old values now. */
	public synchronized void setMemoryLimit(long limit) {
		memoryLimit = Math.max(0, limit);
		if (memoryLimit > 0) {
			shrinkTo(memoryLimit);
		}
	}

	/** Drops the oldest revisions' values until at most half of the current size (or only the newest revision) is left. */
	public synchronized void reduceToHalf() {
		shrinkTo(getMemorySize() / 2);
	}

	private RevisionState stateOf(Revision revision) {
		RevisionState state = states.get(revision.getRevisionID());
		if (state == null) {
			state = new RevisionState();
			states.put(revision.getRevisionID(), state);
			while (states.size() > KEPT_REVISIONS) {
				droppedUpTo = Math.max(droppedUpTo, states.pollFirstEntry().getKey());
			}
		}
		return state;
	}

	/**
	 * Records that the values the clearing affects are invalid from the revision on; such values
	 * already cached at the revision are dropped.
	 */
	public synchronized void clear(@NotNull Revision revision, @NotNull CacheClearing clearing) {
		boolean known = states.containsKey(revision.getRevisionID());
		RevisionState state = stateOf(revision);
		state.clearing = state.clearing == null ? clearing : state.clearing.merge(clearing);
		state.values.keySet().removeIf(key -> clearing.affects((CacheKey) key));
		Revision base = revision.getBaseRevision();
		if (writeThrough && !known && base != null && base != revision && !clearing.isClearAll()) {
			RevisionState baseState = states.get(base.getRevisionID());
			if (baseState != null) {
				for (Map.Entry<Object, Object> entry : baseState.values.entrySet()) {
					if (!clearing.affects((CacheKey) entry.getKey())) {
						state.values.putIfAbsent(entry.getKey(), entry.getValue());
					}
				}
				writeThroughCount++;
			}
		}
	}

	/** Records that every value is invalid from the revision on. */
	public void clearAll(@NotNull Revision revision) {
		clear(revision, CacheClearing.clearAll());
	}

	/** The clearings recorded at the revision; null if there are none. */
	@Nullable
	public synchronized CacheClearing getClearings(@NotNull Revision revision) {
		RevisionState state = states.get(revision.getRevisionID());
		return state == null ? null : state.clearing;
	}

	/** The values cached at the revision; null if there are none. */
	@Nullable
	public synchronized NavigationalCachePart getCacheParts(@NotNull Revision revision) {
		RevisionState state = states.get(revision.getRevisionID());
		if (state == null || state.values.isEmpty()) {
			return null;
		}
		NavigationalCachePart parts = new NavigationalCachePart();
		ValueCachePart part = parts.getValueCachePart(name);
		state.values.forEach(part::put);
		return parts;
	}

	/** The number of values being computed right now. */
	public int currentlyComputingSize() {
		return computing.get();
	}

	/** The number of revisions the values of the base revision were carried over to. */
	public synchronized int getWriteThroughCount() {
		return writeThroughCount;
	}

	/** The size of the cached values, each entry accounted with the computable's entry size. */
	public synchronized long getMemorySize() {
		long entries = 0;
		for (RevisionState state : states.values()) {
			entries += state.values.size();
		}
		return entries * computable.getEntrySize();
	}
}
