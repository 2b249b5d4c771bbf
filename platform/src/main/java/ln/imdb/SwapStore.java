package ln.imdb;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import ln.base_data.Data;

/**
 * Holds the swapped fields of the persistent objects of one module database.
 */
public final class SwapStore {

	private final Map<Object, Map<Integer, Data>> store = new IdentityHashMap<>();

	public synchronized Data get(Object object, int index) {
		Map<Integer, Data> fields = store.get(object);
		return fields == null ? null : fields.get(index);
	}

	/** Stores the value; null removes it. */
	public synchronized void put(Object object, int index, Data value) {
		if (value == null) {
			Map<Integer, Data> fields = store.get(object);
			if (fields != null) {
				fields.remove(index);
				if (fields.isEmpty()) {
					store.remove(object);
				}
			}
		} else {
			store.computeIfAbsent(object, o -> new HashMap<>()).put(index, value);
		}
	}
}
