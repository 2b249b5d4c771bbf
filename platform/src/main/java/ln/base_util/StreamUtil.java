package ln.base_util;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for streams.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/** One tuple (key, value) for each value of each key's collection, in the map's order. */
	@NotNull
	public static <K, V> Stream<Tuple<K, V>> convertToTupleStream(@NotNull Map<K, ? extends Collection<? extends V>> map) {
		return map.entrySet().stream()
				.flatMap(entry -> entry.getValue().stream().map(value -> new Tuple<K, V>(entry.getKey(), value)));
	}
}
