/*
 * Binds a time-of-day editor to a duration stored under one key of a panel model, in both
 * directions. Edits reach the model only after setModelAndKey, which moves the model listener from
 * the old key to the new one and then shows the current value. Model changes go through
 * showModelValue into the editor, and the editor's "value" changes go through writeToModel into
 * the model. The updating flag keeps the editor's own change event from writing the value it was
 * just shown back to the model.
 */
package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.widgets.field.TimeOfDayField;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import ln.base_data.time.period.Time;
import ln.base_data.time.point.TimeOfDay;

import org.jetbrains.annotations.NotNull;

/**
 * A field for a duration (hours and minutes, and seconds if asked for) bound to a {@link Time} value of a panel model.
 */
public class PanelTimeField extends TimeOfDayField {

	private PanelModel model;
	private String key;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> showModelValue();

	public PanelTimeField(boolean withSeconds) {
		super(withSeconds);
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
		Object value = model.get(key);
		updating = true;
		try {
			if (value instanceof Time && !((Time) value).isNIL()) {
				long seconds = ((Time) value).getTotalSeconds();
				// Splits the total seconds into hours, minutes and seconds, e.g. 5430 seconds
				// gives 1, 30 and 30.
				setTimeOfDay(TimeOfDay.valueOf((int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60)));
			} else {
				setTimeOfDay(null);
			}
		} finally {
			updating = false;
		}
	}

	private void writeToModel() {
		if (updating || model == null) {
			return;
		}
		TimeOfDay time = getTimeOfDay();
		Time duration = time == null ? null : Time.valueOf(time.getHour(), time.getMinute(), time.toLocalTime().getSecond());
		// Setting only when the value differs keeps an unchanged edit from firing another model
		// change.
		if (!Objects.equals(duration, model.get(key))) {
			model.set(key, duration);
		}
	}
}
