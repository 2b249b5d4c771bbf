/*
 * Keeps the item list locally but stores the selection as the value under a key of a panel model,
 * so the combo box and other widgets bound to that key share one selection. Notices go out as list
 * data events (an index range of -1, -1 for a change of selection) and as property changes on this
 * model's own facade. While active, a listener on the key relays changes the panel model reports;
 * while inactive, setSelectedItem notifies by itself.
 */
package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.widgets.combobox.MutableLNComboBoxModel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A combo box model whose selection is the value under a key of a panel model. While active, it
 * follows changes of that value and tells its own listeners of them.
 */
public class PanelComboBoxModel<T> extends AbstractListModel<T> implements MutableLNComboBoxModel<T> {

	private PanelModel model;
	private String key;
	private final List<T> items = new ArrayList<>();
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyFacade = new PropertyChangeFacade(propertySupport);
	/**
	 * Relays a change of the model value: the combo box redraws its selection and facade listeners
	 * get the old and new values.
	 */
	private final PropertyChangeListener modelListener = e -> {
		fireContentsChanged(this, -1, -1);
		propertySupport.firePropertyChange(SELECTION_CHANGED, e.getOldValue(), e.getNewValue());
	};
	private boolean active;

	/** A model bound to no panel model yet; see {@link #setModelAndKey(PanelModel, String)}. */
	public PanelComboBoxModel() {
	}

	public PanelComboBoxModel(@NotNull PanelModel model, @NotNull String key) {
		this.model = model;
		this.key = key;
	}

	/** Binds the selection to the value under the key of the model. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		boolean wasActive = active;
		// Removes the listener from the old model and key before they are replaced; it is
		// registered again only if it was active.
		deactivate();
		this.model = model;
		this.key = key;
		if (wasActive) {
			activate();
		}
		// Fires even when inactive, since the selection now comes from another key.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public void setItemList(@NotNull List<? extends T> itemList) {
		items.clear();
		items.addAll(itemList);
		// An empty list still reports the range 0 to 0.
		fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
		// The old value is null, so the notice is always sent, even when the list is unchanged.
		propertySupport.firePropertyChange(ITEM_LIST_CHANGED, null, itemList);
	}

	@SuppressWarnings("unchecked")
	public void setItemList(@NotNull Object[] items) {
		// The array's elements are copied into the item list by the overload above.
		setItemList((List<? extends T>) java.util.Arrays.asList(items));
	}

	@NotNull
	@Override
	public List<? extends T> getList() {
		return items;
	}

	/** Starts following the model value. */
	@Override
	public void activate() {
		// Without a model there is nothing to follow, so the model stays inactive.
		if (!active && model != null) {
			model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
			active = true;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public void deactivate() {
		if (active) {
			model.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
			active = false;
		}
	}

	@NotNull
	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyFacade;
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
		// An unbound model has no place to keep a selection.
		if (model == null) {
			throw new IllegalStateException("the combo box model is bound to no panel model");
		}
		Object old = getSelectedItem();
		if (!Objects.equals(item, old)) {
			model.set(key, item);
			// While active, the model listener sends these notices once the panel model reports
			// the new value.
			if (!active) {
				fireContentsChanged(this, -1, -1);
				propertySupport.firePropertyChange(SELECTION_CHANGED, old, item);
			}
		}
	}

	@Nullable
	@Override
	public Object getSelectedItem() {
		return model == null ? null : model.get(key);
	}
}
