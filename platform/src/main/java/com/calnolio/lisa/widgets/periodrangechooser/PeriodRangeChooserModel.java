package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of a period range chooser: the months offered, the months chosen and their periodicity. A change is
 * told to property listeners under {@link #STATE_CHANGED}, with the old and the new state.
 */
public interface PeriodRangeChooserModel {

	/** The property told when the state changes; old and new value are {@link PeriodRangeChooserModelState}s. */
	String STATE_CHANGED = "periodRangeChooserModelStateChanged";

	/** Takes over the state (the months offered, chosen, and the periodicity). */
	void setPeriodRangeChooserState(@NotNull PeriodRangeChooserModelState state);

	@Nullable
	MonthRange getMaxMonthRange();

	@Nullable
	MonthRange getSelectedMonthRange();

	@Nullable
	Periodicity getPeriodicity();

	@NotNull
	PropertyChangeFacade getPropertyChangeFacade();

	/** Starts following the data the model is bound to. */
	void activate();

	void deactivate();

	/** The state now. */
	@NotNull
	default PeriodRangeChooserModelState getPeriodRangeChooserState() {
		return new PeriodRangeChooserModelState(getMaxMonthRange(), getSelectedMonthRange(), getPeriodicity());
	}
}
