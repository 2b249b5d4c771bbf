/*
 * Keeps an ordered list of items for a data model, and every read or change goes straight through
 * to one ArrayList. No method here builds an event, so ITEM_ADDED, ITEM_REMOVED and ITEM_CHANGED
 * are only declared as action types.
 */
package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data model holding an ordered list of items.
 */
public class ListDataModel<T> extends AbstractDataModel {

	private static final long serialVersionUID = 1L;

	public static final byte ITEM_ADDED = 21;
	public static final byte ITEM_REMOVED = 22;
	public static final byte ITEM_CHANGED = 23;

	/**
	 * The only store: getList hands out this list itself, so changes made through that reference
	 * and through the methods below reach the same list.
	 */
	private final List<T> list = new ArrayList<>();

	public ListDataModel(DataModelGeneratorParameter dataModelGeneratorParameter) {
		super(dataModelGeneratorParameter);
	}

	/**
	 * The live list.
	 */
	@NotNull
	public List<T> getList() {
		return list;
	}

	public void setList(@NotNull Collection<? extends T> items) {
		// Refills the existing list instead of replacing the field, so references taken earlier
		// from getList still see the new items.
		list.clear();
		list.addAll(items);
	}

	public boolean add(T item) {
		return list.add(item);
	}

	/**
	 * The index may equal size() to append; outside 0..size() the ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void add(int index, T item) {
		list.add(index, item);
	}

	public boolean addAll(@NotNull Collection<? extends T> items) {
		return list.addAll(items);
	}

	public T remove(int index) {
		return list.remove(index);
	}

	/**
	 * For a list of Integer, an int argument picks remove(int) and removes by index; pass a boxed
	 * value to remove by equality.
	 */
	public boolean remove(T item) {
		return list.remove(item);
	}

	public T set(int index, T item) {
		return list.set(index, item);
	}

	public T get(int index) {
		return list.get(index);
	}

	public boolean contains(Object item) {
		return list.contains(item);
	}

	public int indexOf(Object item) {
		return list.indexOf(item);
	}

	public int size() {
		return list.size();
	}

	/**
	 * The first item that is an identifiable view with the given object ID, or null.
	 */
	@Nullable
	public T getItemForObjectID(long objectID) {
		// Linear scan in list order that skips items that are not IdentifiableView; with two views
		// of ID 7, the earlier one is returned.
		for (T item : list) {
			if (item instanceof IdentifiableView && ((IdentifiableView) item).getObjectID() == objectID) {
				return item;
			}
		}
		return null;
	}
}
