/*
 * Holds the one part of the valuation level tree a field may offer, set once at construction and
 * never changed.
 */
package com.calnolio.common.ide.nodes.valuesource.fi.model;

import java.util.Objects;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.valuationLevelElement.ValuationLevelConstraintElement;

import org.jetbrains.annotations.NotNull;

/** Limits a valuation level field to a part of the valuation level tree. */
public class ValuationLevelFIValueSourceConstraintsConfiguration extends FIValueSourceConstraintsConfiguration {

	private final ValuationLevelConstraintElement valuationLevelConstraintElement;

	public ValuationLevelFIValueSourceConstraintsConfiguration(@NotNull ValuationLevelConstraintElement valuationLevelConstraintElement) {
		// A null part throws NullPointerException here, at construction, rather than later where
		// the getter's result is used.
		this.valuationLevelConstraintElement = Objects.requireNonNull(valuationLevelConstraintElement);
	}

	@NotNull
	public ValuationLevelConstraintElement getValuationLevelConstraintElement() {
		return valuationLevelConstraintElement;
	}
}
