package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JToggleButton;

import org.jetbrains.annotations.NotNull;

/**
 * The model of a radio button that stands for one value of a panel model key: it is selected
 * while the key holds that value, and selecting it sets the value.
 */
public class PanelRadioButtonModel extends JToggleButton.ToggleButtonModel {

	private PanelModel model;
	private String key;
	private Object value;
	private final PropertyChangeListener modelListener = e -> fireStateChanged();

	/** A model bound to no panel model yet; see {@link #setModelAndKey(PanelModel, String, Object)}. */
	public PanelRadioButtonModel() {
	}

	public PanelRadioButtonModel(@NotNull PanelModel model, @NotNull String key, Object value) {
		setModelAndKey(model, key, value);
	}

	/** The button is selected while the value under the key is the given one; selecting it sets that value. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key, Object value) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		this.value = value;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		fireStateChanged();
	}

	@Override
	public boolean isSelected() {
		return model != null && Objects.equals(model.get(key), value);
	}

	@Override
	public void setSelected(boolean selected) {
		if (model == null) {
			super.setSelected(selected);
			return;
		}
		// a radio button is only ever selected by the user; deselecting follows from another value
		if (selected && !isSelected()) {
			model.set(key, value);
			super.setSelected(true);
		} else {
			fireStateChanged();
		}
	}

	public Object getValue() {
		return value;
	}
}
