package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.beans.AbstractPropertyChangeModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A period range chooser model that keeps its state itself.
 */
public class DefaultPeriodRangeChooserModel extends AbstractPropertyChangeModel implements PeriodRangeChooserModel {

	private final PeriodModel periodModel;
	private PeriodRangeChooserModelState state = new PeriodRangeChooserModelState(null, null, null);

	public DefaultPeriodRangeChooserModel(@NotNull PeriodModel periodModel) {
		this.periodModel = periodModel;
	}

	@NotNull
	public PeriodModel getPeriodModel() {
		return periodModel;
	}

	@Override
	public void setPeriodRangeChooserState(@NotNull PeriodRangeChooserModelState state) {
		if (!Objects.equals(this.state, state)) {
			PeriodRangeChooserModelState old = this.state;
			this.state = state;
			firePeriodRangeChanged(old);
		}
	}

	/** Tells the listeners that the state changed from the old one to the current one. */
	protected void firePeriodRangeChanged(@NotNull PeriodRangeChooserModelState oldState) {
		firePropertyChange(STATE_CHANGED, oldState, getPeriodRangeChooserState());
	}

	@Nullable
	@Override
	public MonthRange getMaxMonthRange() {
		return state.getMaxMonthRange();
	}

	@Nullable
	@Override
	public MonthRange getSelectedMonthRange() {
		return state.getSelectedMonthRange();
	}

	/** The periodicity chosen; before one is, the first the period model offers. */
	@Nullable
	@Override
	public Periodicity getPeriodicity() {
		if (state.getPeriodicity() == null) {
			DeviantYear[] years = periodModel.getDeviantYears();
			Periodicity[] offered = years.length == 0 ? new Periodicity[0] : periodModel.getActivatedPeriodicities(years[0]);
			return offered.length == 0 ? null : offered[0];
		}
		return state.getPeriodicity();
	}

	/** The model keeps its state itself: there is nothing to follow. */
	@Override
	public void activate() {
		// nothing to follow
	}

	@Override
	public void deactivate() {
		// nothing to follow
	}
}
