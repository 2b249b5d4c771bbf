package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;

/**
 * Binds a number field to a panel model key: the field shows the value and writes what the user
 * enters back.
 */
final class PanelNumberBinding {

	private final FormattedNumberField field;
	private PanelModel model;
	private String key;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	PanelNumberBinding(FormattedNumberField field) {
		this.field = field;
		field.addPropertyChangeListener("value", e -> writeToModel());
	}

	void setModelAndKey(PanelModel model, String key) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		readFromModel();
	}

	private void readFromModel() {
		Object value = model.get(key);
		updating = true;
		try {
			if (value instanceof FormattedNumber) {
				field.setFormattedNumber((FormattedNumber) value);
			} else if (value instanceof Number && field.getFormattedNumber() != null) {
				field.setFormattedNumber(field.getFormattedNumber().createClone(((Number) value).doubleValue()));
			} else {
				field.setValue(value);
			}
		} finally {
			updating = false;
		}
	}

	private void writeToModel() {
		if (model == null || updating) {
			return;
		}
		FormattedNumber number = field.getFormattedNumber();
		Object current = model.get(key);
		if (number == null && current != null) {
			// an emptied field shows the model's value again, as a number out of its range does: the models take a number
			readFromModel();
			return;
		}
		// each branch an Object, so the conditional doesn't promote a Long or Integer to a Double
		Object value = current instanceof FormattedNumber || current == null ? number
				: current instanceof Long ? (Object) Long.valueOf(number.longValue())
				: current instanceof Integer ? (Object) Integer.valueOf(number.intValue()) : (Object) Double.valueOf(number.doubleValue());
		if (!Objects.equals(value, current)) {
			updating = true;
			try {
				model.set(key, value);
			} finally {
				updating = false;
			}
		}
	}
}
