package ln.imdb.caching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The value cache parts of one revision of a cache, by name.
 */
public class NavigationalCachePart {

	private final Map<String, ValueCachePart> parts = new LinkedHashMap<>();

	/**
	 * The part of the given name, created when first asked for.
	 */
	@NotNull
	public synchronized ValueCachePart getValueCachePart(@NotNull String name) {
		return parts.computeIfAbsent(name, ValueCachePart::new);
	}

	@NotNull
	public synchronized Collection<ValueCachePart> getAllValueCacheParts() {
		return new ArrayList<>(parts.values());
	}

	/**
	 * The number of values cached in all parts.
	 */
	public synchronized int getTotalCached() {
		int total = 0;
		for (ValueCachePart part : parts.values()) {
			total += part.size();
		}
		return total;
	}
}
