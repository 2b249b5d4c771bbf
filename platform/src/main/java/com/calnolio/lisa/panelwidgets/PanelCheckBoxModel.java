package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JToggleButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of a check box bound to a value of a panel model: checked while the key holds the "checked" value;
 * checking and unchecking write the "checked" or the "unchecked" value.
 */
public class PanelCheckBoxModel extends JToggleButton.ToggleButtonModel {

	private PanelModel model;
	private String key;
	private Object checkedValue = Boolean.TRUE;
	private Object uncheckedValue = Boolean.FALSE;
	private final PropertyChangeListener modelListener = e -> fireStateChanged();

	/** A model bound to no panel model yet; see {@link #setModelAndKey(PanelModel, String, Object, Object)}. */
	public PanelCheckBoxModel() {
	}

	public PanelCheckBoxModel(@NotNull PanelModel model, @NotNull String key, @Nullable Object checkedValue, @Nullable Object uncheckedValue) {
		setModelAndKey(model, key, checkedValue, uncheckedValue);
	}

	/** Binds the check box to the key: Boolean values, checked for TRUE. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		setModelAndKey(model, key, Boolean.TRUE, Boolean.FALSE);
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key, @Nullable Object checkedValue, @Nullable Object uncheckedValue) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		this.checkedValue = checkedValue;
		this.uncheckedValue = uncheckedValue;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		fireStateChanged();
	}

	@Override
	public boolean isSelected() {
		return model == null ? super.isSelected() : Objects.equals(model.get(key), checkedValue);
	}

	@Override
	public void setSelected(boolean selected) {
		if (model == null) {
			super.setSelected(selected);
			return;
		}
		if (selected != isSelected()) {
			model.set(key, selected ? checkedValue : uncheckedValue);
		}
		fireStateChanged();
		fireItemStateChanged(new java.awt.event.ItemEvent(this, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, this,
				selected ? java.awt.event.ItemEvent.SELECTED : java.awt.event.ItemEvent.DESELECTED));
	}
}
