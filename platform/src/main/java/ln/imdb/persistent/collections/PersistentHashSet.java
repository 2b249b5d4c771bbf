/*
 * Wraps a set and logs an undo step for each add or remove in a write transaction, including
 * removals through the iterator. Reads go straight to the wrapped set.
 */
package ln.imdb.persistent.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash set whose changes are undone when the transaction is rolled back.
 */
public class PersistentHashSet<E> extends AbstractSet<E> implements PersistentSet<E> {

	private final Set<E> elements;

	public PersistentHashSet() {
		this(new HashSet<>());
	}

	public PersistentHashSet(Collection<? extends E> source) {
		this(new HashSet<>(source));
	}

	/**
	 * Keeps the given set as storage, so a subclass picks the set kind, such as a LinkedHashSet.
	 */
	PersistentHashSet(Set<E> elements) {
		this.elements = elements;
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public boolean contains(Object o) {
		return elements.contains(o);
	}

	@Override
	public boolean add(E e) {
		// Adding an element already present changes nothing and logs no undo.
		if (!elements.add(e)) {
			return false;
		}
		UndoLog.record(() -> elements.remove(e));
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(Object o) {
		if (!elements.remove(o)) {
			return false;
		}
		UndoLog.record(() -> elements.add((E) o));
		return true;
	}

	@Override
	public Iterator<E> iterator() {
		Iterator<E> iterator = elements.iterator();
		return new Iterator<E>() {
			// Holds the element from the last next call so remove can log how to put it back.
			private E last;

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public E next() {
				last = iterator.next();
				return last;
			}

			@Override
			public void remove() {
				// Removing first lets the wrapped iterator reject a remove without next before any
				// undo is logged.
				iterator.remove();
				E removed = last;
				UndoLog.record(() -> elements.add(removed));
			}
		};
	}
}
