package com.calnolio.lisa.widgets.combobox;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A combo box model over the given list itself: later changes to that list are what the combo
 * box offers.
 */
public class DefaultLNComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {

	private final List<? extends T> items;
	private Object selectedItem;

	public DefaultLNComboBoxModel(@NotNull List<? extends T> items) {
		this.items = items;
	}

	@SafeVarargs
	public DefaultLNComboBoxModel(@NotNull T... items) {
		this(Arrays.asList(items));
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public T getElementAt(int index) {
		return items.get(index);
	}

	@Override
	public void setSelectedItem(@Nullable Object item) {
		if (item == null ? selectedItem != null : !item.equals(selectedItem)) {
			selectedItem = item;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Nullable
	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}
}
