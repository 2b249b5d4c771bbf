package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.widgets.field.RelativeDateField;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A relative date field bound to a panel model key: it shows the value under the key and writes
 * the relative date entered.
 */
public class PanelRelativeDateField extends RelativeDateField {

	private PanelModel model;
	private String key;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> showModelValue();

	public PanelRelativeDateField(@NotNull RelativeFormatter formatter) {
		super(formatter);
		addPropertyChangeListener("value", e -> writeToModel());
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		showModelValue();
	}

	private void showModelValue() {
		updating = true;
		try {
			setValue(model.get(key));
		} finally {
			updating = false;
		}
	}

	private void writeToModel() {
		if (model == null || updating || Objects.equals(model.get(key), getValue())) {
			return;
		}
		if (getValue() == null) {
			showModelValue(); // an emptied field shows the model's value again, as a number field does: the models take a date
			return;
		}
		updating = true;
		try {
			model.set(key, getValue());
		} finally {
			updating = false;
		}
	}
}
