/*
 * Holds the one currency tree a currency field may offer, fixed at construction.
 */
package com.calnolio.common.ide.nodes.valuesource.fi.model;

import java.util.Objects;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.currency.IDECurrencyConstraintElement;

import org.jetbrains.annotations.NotNull;

/** Limits a currency field to one currency tree. */
public class CurrencyFIValueSourceConstraintsConfiguration extends FIValueSourceConstraintsConfiguration {

	private final IDECurrencyConstraintElement currencyConstraintElement;

	public CurrencyFIValueSourceConstraintsConfiguration(@NotNull IDECurrencyConstraintElement currencyConstraintElement) {
		// Fails at once on null, so the getter never returns null and a missing tree is reported
		// where the configuration is built.
		this.currencyConstraintElement = Objects.requireNonNull(currencyConstraintElement);
	}

	@NotNull
	public IDECurrencyConstraintElement getCurrencyConstraintElement() {
		return currencyConstraintElement;
	}
}
