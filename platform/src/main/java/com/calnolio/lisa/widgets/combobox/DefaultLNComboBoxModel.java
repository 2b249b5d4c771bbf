package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A combo box model over the given list itself: later changes to that list are what the combo
 * box offers. Listeners of its property change facade learn of changes of the selection and of the item list.
 */
public class DefaultLNComboBoxModel<T> extends AbstractListModel<T> implements MutableLNComboBoxModel<T> {

	private List<? extends T> items;
	private Object selectedItem;
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyFacade = new PropertyChangeFacade(propertySupport);
	private boolean active;

	/** A model without items. */
	public DefaultLNComboBoxModel() {
		this(new ArrayList<T>());
	}

	/** As a Swing combo box model, the first of the items is chosen. */
	public DefaultLNComboBoxModel(@NotNull List<? extends T> items) {
		this.items = items;
		selectedItem = items.isEmpty() ? null : items.get(0);
	}

	@SafeVarargs
	public DefaultLNComboBoxModel(@NotNull T... items) {
		this(Arrays.asList(items));
	}

	@Override
	public int getSize() {
		return items.size();
	}

	/** As a Swing combo box model, null for an index outside the list (e.g. the first item of an empty list). */
	@Override
	public T getElementAt(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public void setSelectedItem(@Nullable Object item) {
		if (item == null ? selectedItem != null : !item.equals(selectedItem)) {
			Object old = selectedItem;
			selectedItem = item;
			fireContentsChanged(this, -1, -1);
			propertySupport.firePropertyChange(SELECTION_CHANGED, old, item);
		}
	}

	@Nullable
	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	/** Offers the given items (in a fixed-size list backed by the array) from now on. */
	@SuppressWarnings("unchecked")
	public void setItemList(@NotNull Object[] items) {
		setItemList((List<? extends T>) java.util.Arrays.asList(items));
	}

	/**
	 * Offers the given list itself from now on; a selected item no longer in it stays selected, and where none is, the
	 * first of the items is chosen, as a Swing combo box model chooses the first item it is given.
	 */
	@Override
	public void setItemList(@NotNull List<? extends T> itemList) {
		List<? extends T> old = items;
		items = itemList;
		fireContentsChanged(this, 0, Math.max(0, Math.max(old.size(), itemList.size()) - 1));
		if (!Objects.equals(old, itemList)) {
			propertySupport.firePropertyChange(ITEM_LIST_CHANGED, old, itemList);
		}
		if (selectedItem == null && !itemList.isEmpty()) {
			setSelectedItem(itemList.get(0));
		}
	}

	@NotNull
	@Override
	public List<? extends T> getList() {
		return items;
	}

	@NotNull
	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyFacade;
	}

	/** The model holds its items itself; being active only marks that it is shown. */
	@Override
	public void activate() {
		active = true;
	}

	@Override
	public void deactivate() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}
}
