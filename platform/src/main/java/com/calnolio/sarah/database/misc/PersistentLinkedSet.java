/*
 * Wraps a persistent linked hash set held at field 0, keeping elements in the order they were
 * added. Each method fetches the set anew from the change manager of the current transaction
 * through set(), and does not use the field directly. The no-argument constructor stores an empty
 * set first, so set() has a set to work on.
 */
package com.calnolio.sarah.database.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentLinkedHashSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * A set that keeps the order its elements were added in.
 */
public class PersistentLinkedSet<T> extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private PersistentLinkedHashSet<T> elements;

	public PersistentLinkedSet() {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, new PersistentLinkedHashSet<T>(), txn);
	}

	public PersistentLinkedSet(LogConstructorElement element) {
		super(element);
	}

	public PersistentLinkedSet(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private Set<T> set() {
		return (Set<T>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	public boolean add(@NotNull T element) {
		// Following the Set contract, this returns false and adds nothing when an equal element is
		// already present.
		return set().add(element);
	}

	public boolean addAll(@NotNull Collection<? extends T> added) {
		// Returns true if at least one element was new.
		return set().addAll(added);
	}

	public boolean remove(@NotNull Object element) {
		return set().remove(element);
	}

	public boolean contains(@NotNull Object element) {
		return set().contains(element);
	}

	public void clear() {
		set().clear();
	}

	public int size() {
		return set().size();
	}

	public boolean isEmpty() {
		return set().isEmpty();
	}

	/** The elements in the order they were added (a copy). */
	@NotNull
	public List<T> getList() {
		// Changes to the returned list don't reach the set, and later changes to the set don't
		// reach the list.
		return new ArrayList<>(set());
	}

	@Override
	public int _ln_getFieldCount() {
		// The count matches the single index 0 that the other _ln_ methods accept and that set()
		// reads.
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return elements;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		elements = (PersistentLinkedHashSet<T>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "elements";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
