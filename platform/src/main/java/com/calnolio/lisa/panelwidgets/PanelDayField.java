package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.widgets.field.DayField;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A day field bound to a value of a panel model: it shows the day under the key and writes the day typed.
 */
public class PanelDayField extends DayField {

	private PanelModel model;
	private String key;
	private boolean allowNull = true;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> showModelValue();

	public PanelDayField() {
		super();
		addPropertyChangeListener("value", e -> writeToModel());
	}

	/**
	 * @param allowNull whether the field may be left empty
	 */
	public PanelDayField(@Nullable Date value, @NotNull Date minimum, @NotNull Date maximum, boolean allowNull) {
		super(value, minimum, maximum);
		this.allowNull = allowNull;
		addPropertyChangeListener("value", e -> writeToModel());
	}

	public PanelDayField(@NotNull PanelModel model, @NotNull String key) {
		this();
		setModelAndKey(model, key);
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

	/** Whether an empty field writes null; otherwise an emptied field shows the model's day again. */
	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	private void showModelValue() {
		Object value = model.get(key);
		updating = true;
		try {
			setValue(value instanceof Date ? value : null);
		} finally {
			updating = false;
		}
	}

	private void writeToModel() {
		if (updating || model == null) {
			return;
		}
		Date day = getDate().isNIL() ? null : getDate();
		if (day == null && !allowNull) {
			showModelValue();
			return;
		}
		if (!Objects.equals(day, model.get(key))) {
			model.set(key, day);
		}
	}
}
