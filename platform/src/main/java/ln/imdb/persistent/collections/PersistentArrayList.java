/*
 * Wraps an ArrayList and logs an undo step for each set, add and remove in a write transaction.
 * Reads go straight to the wrapped list.
 */
package ln.imdb.persistent.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * An array list whose changes are undone when the transaction is rolled back.
 */
public class PersistentArrayList<E> extends AbstractList<E> implements PersistentList<E>, RandomAccess {

	private final ArrayList<E> elements;

	public PersistentArrayList() {
		elements = new ArrayList<>();
	}

	public PersistentArrayList(Collection<? extends E> source) {
		elements = new ArrayList<>(source);
	}

	public PersistentArrayList(E[] source) {
		elements = new ArrayList<>(Arrays.asList(source));
	}

	@Override
	public E get(int index) {
		return elements.get(index);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public E set(int index, E element) {
		E old = elements.set(index, element);
		// The undo writes the old element back at the same index; modCount stays unchanged because
		// the size does not change.
		UndoLog.record(() -> elements.set(index, old));
		return old;
	}

	@Override
	public void add(int index, E element) {
		elements.add(index, element);
		// Raising modCount lets iterators from AbstractList fail fast after an insert.
		modCount++;
		// Removing at the index restores the list only if later changes were undone first.
		UndoLog.record(() -> elements.remove(index));
	}

	@Override
	public E remove(int index) {
		E old = elements.remove(index);
		modCount++;
		UndoLog.record(() -> elements.add(index, old));
		return old;
	}
}
