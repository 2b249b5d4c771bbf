package com.calnolio.lisa.widgets.periodrange;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.beans.VetoableChangeFacade;
import com.calnolio.lisa.time.Period;

import org.jetbrains.annotations.Nullable;

/**
 * The model of a {@link com.calnolio.lisa.widgets.PeriodRangeComboBox}: the range the months are offered from and
 * the range selected. A change of the selection is announced first as a vetoable change, then as a property change,
 * both under {@link #SELECTED_PERIOD_RANGE}.
 */
public interface PeriodRangeComboBoxModel {

	String SELECTED_PERIOD_RANGE = "selectedPeriodRange";
	String MAX_PERIOD_RANGE = "maxPeriodRange";

	/** The range selected; null when none is. */
	@Nullable
	Period getSelectedPeriodRange();

	/** Selects the range, unless a vetoable change listener refuses it. */
	void setSelectedPeriodRange(@Nullable Period period);

	/** The range the months are offered from; null when none is set. */
	@Nullable
	Period getMaxPeriodRange();

	void setMaxPeriodRange(@Nullable Period period);

	PropertyChangeFacade getPropertyChangeFacade();

	VetoableChangeFacade getVetoableChangeFacade();
}
