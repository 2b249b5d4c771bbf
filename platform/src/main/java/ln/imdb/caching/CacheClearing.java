package ln.imdb.caching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Tells which cached values a change makes invalid: all of them, or those whose key names one of
 * the given identifiers in the given dimension.
 */
public final class CacheClearing {

	private static final CacheClearing ALL = new CacheClearing(true, Collections.emptyMap());

	private final boolean clearAll;
	@SuppressWarnings("rawtypes")
	private final Map<CachePartDimension, Set<CachePartIdentifier>> identifiers;

	@SuppressWarnings("rawtypes")
	private CacheClearing(boolean clearAll, Map<CachePartDimension, Set<CachePartIdentifier>> identifiers) {
		this.clearAll = clearAll;
		this.identifiers = identifiers;
	}

	/** Clears the values whose key names one of the identifiers in the dimension. */
	public <T extends CachePartIdentifier> CacheClearing(@NotNull CachePartDimension<T> dimension, @NotNull Collection<? extends T> identifiers) {
		this(false, Collections.singletonMap(dimension, Collections.unmodifiableSet(new HashSet<CachePartIdentifier>(identifiers))));
	}

	/** Clears every value. */
	@NotNull
	public static CacheClearing clearAll() {
		return ALL;
	}

	public boolean isClearAll() {
		return clearAll;
	}

	/** The identifiers cleared in the dimension; empty if none (or if all values are cleared). */
	@SuppressWarnings("unchecked")
	@NotNull
	public <T extends CachePartIdentifier> Set<T> getCachePartIdentifiers(@NotNull CachePartDimension<T> dimension) {
		Set<CachePartIdentifier> found = identifiers.get(dimension);
		return found == null ? Collections.emptySet() : (Set<T>) found;
	}

	/** Whether the value stored under the key is cleared. */
	@SuppressWarnings("rawtypes")
	public boolean affects(@NotNull CacheKey key) {
		if (clearAll) {
			return true;
		}
		List<CachePartDimension> dimensions = key.getCachePartDimensions();
		List<CachePartIdentifier> path = new ArrayList<>(dimensions.size());
		key.fillCachePartIdentifierPath(path);
		for (int i = 0; i < dimensions.size() && i < path.size(); i++) {
			Set<CachePartIdentifier> cleared = identifiers.get(dimensions.get(i));
			if (cleared != null && cleared.contains(path.get(i))) {
				return true;
			}
		}
		return false;
	}

	/** A clearing of everything this or the other clears. */
	@SuppressWarnings("rawtypes")
	@NotNull
	public CacheClearing merge(@NotNull CacheClearing other) {
		if (clearAll || other.clearAll) {
			return ALL;
		}
		Map<CachePartDimension, Set<CachePartIdentifier>> merged = new LinkedHashMap<>();
		for (Map<CachePartDimension, Set<CachePartIdentifier>> source : List.of(identifiers, other.identifiers)) {
			for (Map.Entry<CachePartDimension, Set<CachePartIdentifier>> entry : source.entrySet()) {
				merged.computeIfAbsent(entry.getKey(), d -> new HashSet<>()).addAll(entry.getValue());
			}
		}
		return new CacheClearing(false, merged);
	}

	@Override
	public String toString() {
		return clearAll ? "all" : identifiers.toString();
	}
}
