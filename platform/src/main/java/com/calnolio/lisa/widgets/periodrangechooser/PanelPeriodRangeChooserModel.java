package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A period range chooser model whose chosen months are the value (a {@link MonthRange}) under a key of a panel model;
 * the months offered and the periodicity it keeps itself. A state set is written to the key, and while active the
 * model follows changes of that value. Bound to no panel model it keeps the chosen months itself.
 */
public class PanelPeriodRangeChooserModel extends DefaultPeriodRangeChooserModel {

	private PanelModel model;
	private String key;
	private boolean active;
	private final PropertyChangeListener modelListener = e -> selectionOfModelChanged();

	public PanelPeriodRangeChooserModel(@NotNull PeriodModel periodModel) {
		super(periodModel);
	}

	public PanelPeriodRangeChooserModel(@NotNull PeriodModel periodModel, @NotNull PanelModel model, @NotNull String key) {
		this(periodModel);
		setModelAndKey(model, key);
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		boolean wasActive = active;
		deactivate();
		this.model = model;
		this.key = key;
		if (wasActive) {
			activate();
		}
		selectionOfModelChanged();
	}

	/** Takes the months under the key, where it holds a month range. */
	private void selectionOfModelChanged() {
		Object value = model.get(key);
		if (value instanceof MonthRange) {
			super.setPeriodRangeChooserState(new PeriodRangeChooserModelState(getMaxMonthRange(), (MonthRange) value, getPeriodicity()));
		}
	}

	@Override
	public void setPeriodRangeChooserState(@NotNull PeriodRangeChooserModelState state) {
		super.setPeriodRangeChooserState(state);
		if (model != null && !Objects.equals(model.get(key), state.getSelectedMonthRange())) {
			model.set(key, state.getSelectedMonthRange());
		}
	}

	@Override
	public void activate() {
		if (!active && model != null) {
			active = true;
			model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
			selectionOfModelChanged();
		}
	}

	@Override
	public void deactivate() {
		if (active) {
			active = false;
			model.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
		}
	}
}
