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

	private final PanelModel model;
	private final String key;
	private final Object value;
	private final PropertyChangeListener modelListener = e -> fireStateChanged();

	public PanelRadioButtonModel(@NotNull PanelModel model, @NotNull String key, Object value) {
		this.model = model;
		this.key = key;
		this.value = value;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
	}

	@Override
	public boolean isSelected() {
		return Objects.equals(model.get(key), value);
	}

	@Override
	public void setSelected(boolean selected) {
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
