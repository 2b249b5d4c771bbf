/*
 * Edits a range of days as two day fields, "from" and "to", and keeps it in sync with the value
 * under a panel model key. Model values are pushed into the fields with a guard flag so that
 * filling the fields writes nothing back. Edits in either field are written only once both days
 * are set. Binding shows the model value even while inactive, but later model changes are followed
 * only while active.
 */
package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.DayField;

import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
import ln.base_data.time.interval.DateInterval;

import org.jetbrains.annotations.NotNull;

/**
 * Two day fields ("from", "to") editing the range of days under a panel model key, within the
 * days that may be chosen. While active, it follows changes of the value.
 */
public class PanelDayRangeField extends LNPanel implements Usable {

	private final DayField fromField = new DayField();
	private final DayField toField = new DayField();
	private PanelModel model;
	private String key;
	private boolean active;
	private boolean updating;
	private boolean usable = true;
	/**
	 * Registered on the key only while active.
	 */
	private final PropertyChangeListener modelListener = e -> showModelValue();

	public PanelDayRangeField() {
		super(new FlowLayout(FlowLayout.LEFT, 5, 0));
		add(new LNLabel(UIText.DE("von")));
		add(fromField);
		add(new LNLabel(UIText.DE("bis")));
		add(toField);
		// Each field reports its own edits; the range is written only when both fields hold a day.
		fromField.addPropertyChangeListener("value", e -> writeToModel());
		toField.addPropertyChangeListener("value", e -> writeToModel());
	}

	/** Binds the range to the key; the days outside the selectable range cannot be entered. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key, @NotNull DateInterval selectableRange) {
		boolean wasActive = active;
		// Removes the listener from the old model and key before rebinding.
		deactivate();
		this.model = model;
		this.key = key;
		setSelectableRange(selectableRange);
		if (wasActive) {
			activate();
		}
		// Shows the new key's value even if the field was not active.
		showModelValue();
	}

	public void setSelectableRange(@NotNull DateInterval selectableRange) {
		// A NIL range leaves the bounds as they were.
		if (!selectableRange.isNIL()) {
			fromField.setBounds(selectableRange.getFirstDay(), selectableRange.getLastDay());
			toField.setBounds(selectableRange.getFirstDay(), selectableRange.getLastDay());
		}
	}

	public void activate() {
		if (!active && model != null) {
			model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
			active = true;
			showModelValue();
		}
	}

	public void deactivate() {
		if (active) {
			model.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
			active = false;
		}
	}

	private void showModelValue() {
		if (model == null) {
			return;
		}
		Object value = model.get(key);
		// Without this flag, setting the first field would try to write a range made from the new
		// first day and the old last day.
		updating = true;
		try {
			// Anything that is no DateInterval, or a NIL one, clears both fields.
			DateInterval range = value instanceof DateInterval && !((DateInterval) value).isNIL() ? (DateInterval) value : null;
			fromField.setDayValue(range == null ? null : range.getFirstDay());
			toField.setDayValue(range == null ? null : range.getLastDay());
		} finally {
			updating = false;
		}
	}

	/** Writes the range once both days are entered; a range entered backwards is turned round. */
	private void writeToModel() {
		if (model == null || updating) {
			return;
		}
		Date from = fromField.getDate();
		Date to = toField.getDate();
		// With one field empty the model keeps its previous range.
		if (from.isNIL() || to.isNIL()) {
			return;
		}
		// Days entered backwards are swapped: from the 10th to the 3rd is stored as the 3rd to the
		// 10th.
		DateInterval range = from.compareTo(to) <= 0 ? DateInterval.valueOf(from, to) : DateInterval.valueOf(to, from);
		if (!Objects.equals(range, model.get(key))) {
			updating = true;
			try {
				// The flag also stops the model's own notice from resetting the fields while they
				// are being edited.
				model.set(key, range);
			} finally {
				updating = false;
			}
		}
	}

	@Override
	public void setUsable(boolean usable) {
		// Remembered separately, so isUsable returns the last value set, not a state read back
		// from the fields.
		this.usable = usable;
		fromField.setEditable(usable);
		toField.setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
