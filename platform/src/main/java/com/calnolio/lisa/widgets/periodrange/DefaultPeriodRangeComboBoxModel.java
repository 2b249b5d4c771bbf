/*
 * Keeps the offered and the selected period range in fields and announces their changes through
 * java.beans support objects, which the facades expose for adding listeners. A new selection goes
 * to the vetoable listeners first; a veto keeps the old selection and nothing more is fired,
 * otherwise the field is set and a property change follows. A new offered range is set and
 * announced with no veto step.
 */
package com.calnolio.lisa.widgets.periodrange;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.beans.VetoableChangeFacade;
import com.calnolio.lisa.time.Period;

import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the range offered and the range selected.
 */
public class DefaultPeriodRangeComboBoxModel implements PeriodRangeComboBoxModel {

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
	/**
	 * The facades wrap these same support objects, so listeners added through them receive the
	 * events fired below.
	 */
	private final PropertyChangeFacade propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);
	private final VetoableChangeFacade vetoableChangeFacade = new VetoableChangeFacade(vetoableChangeSupport);
	private Period maxPeriodRange;
	private Period selectedPeriodRange;

	/** A model with no ranges yet. */
	public DefaultPeriodRangeComboBoxModel() {
	}

	/**
	 * @param maxPeriodRange      the range the months are offered from
	 * @param selectedPeriodRange the range selected at first
	 */
	public DefaultPeriodRangeComboBoxModel(@Nullable Period maxPeriodRange, @Nullable Period selectedPeriodRange) {
		this.maxPeriodRange = maxPeriodRange;
		this.selectedPeriodRange = selectedPeriodRange;
	}

	@Nullable
	@Override
	public Period getSelectedPeriodRange() {
		return selectedPeriodRange;
	}

	@Override
	public void setSelectedPeriodRange(@Nullable Period period) {
		Period old = selectedPeriodRange;
		// An equal selection, null to null included, is dropped before any listener is asked.
		if (Objects.equals(old, period)) {
			return;
		}
		try {
			vetoableChangeSupport.fireVetoableChange(SELECTED_PERIOD_RANGE, old, period);
		} catch (PropertyVetoException e) {
			return;
		}
		// Set only after every vetoable listener has accepted, so property listeners never hear of
		// a refused range.
		selectedPeriodRange = period;
		propertyChangeSupport.firePropertyChange(SELECTED_PERIOD_RANGE, old, period);
	}

	@Nullable
	@Override
	public Period getMaxPeriodRange() {
		return maxPeriodRange;
	}

	@Override
	public void setMaxPeriodRange(@Nullable Period period) {
		Period old = maxPeriodRange;
		maxPeriodRange = period;
		propertyChangeSupport.firePropertyChange(MAX_PERIOD_RANGE, old, period);
	}

	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	@Override
	public VetoableChangeFacade getVetoableChangeFacade() {
		return vetoableChangeFacade;
	}
}
