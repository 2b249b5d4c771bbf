/*
 * Keeps the objects of one class in a persistent linked map from each object to itself, in the
 * order they were added. getOrAdd returns the equal object already held, so callers share one
 * instance, and changes are undone with the transaction.
 */
package ln.imdb.persistent.indices;

import java.util.Iterator;
import java.util.Objects;

import ln.imdb.persistent.maps.PersistentLinkedHashMap;

/**
 * All objects of one class that were added, in the order they were added.
 */
public class ClassIndex<T> implements Index<T> {

	private final Class<T> type;
	private final PersistentLinkedHashMap<T, T> elements = new PersistentLinkedHashMap<>();

	public ClassIndex(Class<T> type) {
		this.type = Objects.requireNonNull(type);
	}

	public Class<T> getType() {
		return type;
	}

	@Override
	public T getOrAdd(T element) {
		// The cast throws for an object of another class; a null element passes it.
		T existing = elements.get(type.cast(element));
		if (existing != null) {
			return existing;
		}
		// The element is both key and value, so later lookups return this first instance.
		elements.put(element, element);
		return element;
	}

	@Override
	public void remove(T element) {
		elements.remove(element);
	}

	public boolean isPresent(T element) {
		return elements.containsKey(element);
	}

	@Override
	public Iterator<T> getAllElements() {
		// A copy of the keys, so callers cannot change the index through it.
		return java.util.List.copyOf(elements.keySet()).iterator();
	}

	public java.util.Set<T> getAllElementAsSet() {
		// A new set each call, in insertion order.
		return new java.util.LinkedHashSet<>(elements.keySet());
	}

	@Override
	public int size() {
		return elements.size();
	}
}
