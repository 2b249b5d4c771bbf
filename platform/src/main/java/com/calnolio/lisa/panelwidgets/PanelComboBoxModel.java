package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A combo box model whose selection is the value under a key of a panel model. While active, it
 * follows changes of that value.
 */
public class PanelComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {

	private final PanelModel model;
	private final String key;
	private final List<T> items = new ArrayList<>();
	private final PropertyChangeListener modelListener = e -> fireContentsChanged(this, -1, -1);
	private boolean active;

	public PanelComboBoxModel(@NotNull PanelModel model, @NotNull String key) {
		this.model = model;
		this.key = key;
	}

	public void setItemList(@NotNull List<? extends T> itemList) {
		items.clear();
		items.addAll(itemList);
		fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
	}

	/** Starts following the model value. */
	public void activate() {
		if (!active) {
			model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
			active = true;
			fireContentsChanged(this, -1, -1);
		}
	}

	public void deactivate() {
		if (active) {
			model.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
			active = false;
		}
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
		if (!Objects.equals(item, getSelectedItem())) {
			model.set(key, item);
			if (!active) {
				fireContentsChanged(this, -1, -1);
			}
		}
	}

	@Nullable
	@Override
	public Object getSelectedItem() {
		return model.get(key);
	}
}
