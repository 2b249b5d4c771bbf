/*
 * Stores references to identifiables as a persistent list of object IDs at field 0, resolving the
 * IDs to objects through IdentifiableManager only when they are read. Every operation fetches that
 * list anew from the change manager of the current transaction via ids(), and does not use the
 * field directly. add does not check for duplicates, so an ID may appear more than once.
 */
package com.calnolio.sarah.database.misc;

import java.util.ArrayList;
import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ordered list of identifiables kept by their object IDs; the objects are looked up when read.
 */
public class OIDList<T extends Identifiable> extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private PersistentArrayList<Long> objectIDs;

	public OIDList() {
		Transaction txn = Transaction.current();
		// The new instance gets an empty list through the change manager, so ids() has a list to
		// work on from the start.
		_ln_getChangeManager(txn).setFieldValue(this, 0, new PersistentArrayList<Long>(), txn);
	}

	public OIDList(LogConstructorElement element) {
		super(element);
	}

	public OIDList(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private List<Long> ids() {
		return (List<Long>) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current());
	}

	public int size() {
		return ids().size();
	}

	public boolean isEmpty() {
		return ids().isEmpty();
	}

	@NotNull
	public T get(int index) {
		// This uses the lookup that throws on failure, unlike remove(int), which tolerates a
		// missing object.
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(ids().get(index));
	}

	public void add(@NotNull T element) {
		ids().add(element.getObjectID());
	}

	public void add(int index, @NotNull T element) {
		ids().add(index, element.getObjectID());
	}

	/** Removes the entry at the index; returns its object, null where that is unregistered already (killed). */
	@Nullable
	public T remove(int index) {
		// The object is looked up before the ID is removed, because afterwards its ID is no longer
		// in the list.
		T element = IdentifiableManager.current().<T>getIdentifiableOptional(ids().get(index)).orElse(null);
		ids().remove(index);
		return element;
	}

	public boolean remove(@NotNull T element) {
		// Passing an explicit Long selects List.remove(Object), which removes the first entry
		// equal to the ID rather than an entry by position. A later duplicate stays.
		return ids().remove(Long.valueOf(element.getObjectID()));
	}

	public int indexOf(@NotNull T element) {
		// Returns the first position of the ID, or -1 when the list lacks it.
		return ids().indexOf(element.getObjectID());
	}

	public boolean contains(@NotNull T element) {
		return ids().contains(element.getObjectID());
	}

	public void clear() {
		ids().clear();
	}

	@NotNull
	public List<T> getIdentifiables() {
		// The result resolves the IDs in list order. Changing it leaves the stored IDs unchanged.
		List<T> result = new ArrayList<>(size());
		for (Long id : ids()) {
			result.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(id));
		}
		return result;
	}

	/** A copy of the object IDs, in list order. */
	@NotNull
	public long[] getObjectIDs() {
		return ids().stream().mapToLong(Long::longValue).toArray();
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index == 0) {
			return objectIDs;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index != 0) {
			throw new IllegalStateException("wrong index: " + index);
		}
		objectIDs = (PersistentArrayList<Long>) value;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index == 0) {
			return "objectIDs";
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
