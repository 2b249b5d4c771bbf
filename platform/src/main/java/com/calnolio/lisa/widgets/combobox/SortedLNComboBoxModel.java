/*
 * Shows another LNComboBoxModel's items sorted by a comparator, keeping a sorted copy that is
 * rebuilt from the delegate on every list event it fires. Selection, property changes and
 * activation pass straight to the delegate, so only the order of items lives here.
 */
package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the items of another combo box model sorted by a comparator. The items and the selection stay in the other
 * model: a change there shows here, and a selection made here is made there.
 */
public class SortedLNComboBoxModel<T> extends AbstractListModel<T> implements LNComboBoxModel<T> {

	private final LNComboBoxModel<T> delegate;
	private final Comparator<? super T> comparator;
	/**
	 * Replaced whole by resort, never changed in place.
	 */
	private List<T> sorted = new ArrayList<>();

	public SortedLNComboBoxModel(@NotNull LNComboBoxModel<T> delegate, @NotNull Comparator<? super T> comparator) {
		this.delegate = delegate;
		this.comparator = comparator;
		// Sorting before the listener is added means the copy matches the delegate from the start.
		resort();
		delegate.addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				changed();
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				changed();
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				changed();
			}
		});
	}

	/** The model whose items are shown. */
	@NotNull
	public LNComboBoxModel<T> getDelegate() {
		return delegate;
	}

	private void resort() {
		List<T> items = new ArrayList<>(delegate.getSize());
		for (int i = 0; i < delegate.getSize(); i++) {
			items.add(delegate.getElementAt(i));
		}
		// List.sort is stable, so items the comparator ties keep the delegate's order.
		items.sort(comparator);
		sorted = items;
	}

	private void changed() {
		int oldSize = sorted.size();
		resort();
		// Any delegate change may move every item, so one event spans the larger of old and new
		// size; shrinking from 5 to 3 items reports up to index 4, covering the rows that
		// vanished.
		int size = Math.max(oldSize, sorted.size());
		fireContentsChanged(this, -1, size - 1);
	}

	@Override
	public int getSize() {
		return sorted.size();
	}

	@Override
	public T getElementAt(int index) {
		// The index is in sorted order, not the delegate's.
		return sorted.get(index);
	}

	@Override
	public void setSelectedItem(@Nullable Object item) {
		delegate.setSelectedItem(item);
	}

	@Nullable
	@Override
	public Object getSelectedItem() {
		return delegate.getSelectedItem();
	}

	@NotNull
	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return delegate.getPropertyChangeFacade();
	}

	@Override
	public void activate() {
		delegate.activate();
	}

	@Override
	public void deactivate() {
		delegate.deactivate();
	}
}
