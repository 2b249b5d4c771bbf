package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.beans.AbstractPropertyChangeModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A period range chooser model whose state is the value (a {@link PeriodRangeChooserModelState}) under a key of a
 * panel model. While active it follows changes of that value.
 */
public class PanelPeriodRangeChooserModel extends AbstractPropertyChangeModel implements PeriodRangeChooserModel {

	private final PeriodModel periodModel;
	private PanelModel model;
	private String key;
	private boolean active;
	private PeriodRangeChooserModelState shownState = new PeriodRangeChooserModelState(null, null, null);
	private final PropertyChangeListener modelListener = e -> stateOfModelChanged();

	public PanelPeriodRangeChooserModel(@NotNull PeriodModel periodModel) {
		this.periodModel = periodModel;
	}

	public PanelPeriodRangeChooserModel(@NotNull PeriodModel periodModel, @NotNull PanelModel model, @NotNull String key) {
		this(periodModel);
		setModelAndKey(model, key);
	}

	@NotNull
	public PeriodModel getPeriodModel() {
		return periodModel;
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		boolean wasActive = active;
		deactivate();
		this.model = model;
		this.key = key;
		if (wasActive) {
			activate();
		}
		stateOfModelChanged();
	}

	@NotNull
	private PeriodRangeChooserModelState state() {
		Object value = model == null ? null : model.get(key);
		return value instanceof PeriodRangeChooserModelState ? (PeriodRangeChooserModelState) value
				: new PeriodRangeChooserModelState(null, null, null);
	}

	private void stateOfModelChanged() {
		PeriodRangeChooserModelState now = state();
		if (!Objects.equals(now, shownState)) {
			PeriodRangeChooserModelState old = shownState;
			shownState = now;
			firePropertyChange(STATE_CHANGED, old, now);
		}
	}

	@Override
	public void setPeriodRangeChooserState(@NotNull PeriodRangeChooserModelState state) {
		if (model == null) {
			throw new IllegalStateException("the period range model is bound to no panel model");
		}
		if (!Objects.equals(state, state())) {
			model.set(key, state);
			if (!active) {
				stateOfModelChanged();
			}
		}
	}

	@Nullable
	@Override
	public MonthRange getMaxMonthRange() {
		return state().getMaxMonthRange();
	}

	@Nullable
	@Override
	public MonthRange getSelectedMonthRange() {
		return state().getSelectedMonthRange();
	}

	@Nullable
	@Override
	public Periodicity getPeriodicity() {
		return state().getPeriodicity();
	}

	@Override
	public void activate() {
		if (!active && model != null) {
			active = true;
			model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
			stateOfModelChanged();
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
