/*
 * Wraps a map and logs, for each put or remove in a write transaction, how to give the key its
 * former mapping back. Removal and setValue through the entry set pass through the same logging,
 * so changes made that way are undone too.
 */
package ln.imdb.persistent.maps;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.imdb.txn.Transaction;

/**
 * A hash map whose changes are undone when the transaction is rolled back.
 */
public class PersistentHashMap<K, V> extends AbstractMap<K, V> implements PersistentMap<K, V> {

	private final Map<K, V> entries;

	public PersistentHashMap() {
		this(new HashMap<>(), true);
	}

	public PersistentHashMap(Map<? extends K, ? extends V> source) {
		this(new HashMap<>(source), true);
	}

	/** Uses the given map itself as storage. */
	PersistentHashMap(Map<K, V> entries, boolean backing) {
		// The given map is the storage itself, so a LinkedHashMap from a subclass keeps insertion
		// order.
		this.entries = entries;
	}

	private static void record(Runnable undo) {
		// Outside a write transaction nothing is logged, and such a change cannot be rolled back.
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(undo);
		}
	}

	/** Logs how to give the key its former mapping back. */
	private void recordRestore(K key, boolean existed, V old) {
		record(() -> {
			// existed tells a key mapped to null apart from a key that was absent.
			if (existed) {
				entries.put(key, old);
			} else {
				entries.remove(key);
			}
		});
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	@Override
	public V get(Object key) {
		return entries.get(key);
	}

	@Override
	public V put(K key, V value) {
		// Checked before put because put returns null both for an absent key and for a null value.
		boolean existed = entries.containsKey(key);
		V old = entries.put(key, value);
		recordRestore(key, existed, old);
		return old;
	}

	@Override
	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		// Removing an absent key changes nothing and logs no undo.
		if (!entries.containsKey(key)) {
			return null;
		}
		V old = entries.remove(key);
		recordRestore((K) key, true, old);
		return old;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<Entry<K, V>>() {
			@Override
			public int size() {
				return entries.size();
			}

			@Override
			public Iterator<Entry<K, V>> iterator() {
				Iterator<Entry<K, V>> iterator = entries.entrySet().iterator();
				return new Iterator<Entry<K, V>>() {
					private Entry<K, V> last;

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public Entry<K, V> next() {
						Entry<K, V> entry = iterator.next();
						last = entry;
						// Hands out a copy of the entry whose setValue updates the copy and then
						// writes through put, so the change is logged.
						return new SimpleEntry<K, V>(entry) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								return put(entry.getKey(), value);
							}
						};
					}

					@Override
					public void remove() {
						// Key and value are read before the removal, for the undo step.
						K key = last.getKey();
						V old = last.getValue();
						iterator.remove();
						recordRestore(key, true, old);
					}
				};
			}
		};
	}
}
