package com.calnolio.common.ide.nodes.valuesource.fi.model;

import java.util.List;
import java.util.stream.Collectors;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.LedgerBaseConstraintElement;
import com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.accounttypeconfiguration.IDEAccountType;

import org.jetbrains.annotations.NotNull;

/** Limits a ledger field to kinds of ledger and to account types (each account type for one kind of ledger). */
public class LedgerFIValueSourceConstraintsConfiguration extends FIValueSourceConstraintsConfiguration {

	private final List<LedgerBaseConstraintElement> constraintElements;
	private final List<IDEAccountType> accountTypes;

	public LedgerFIValueSourceConstraintsConfiguration(@NotNull List<LedgerBaseConstraintElement> constraintElements,
			@NotNull List<IDEAccountType> accountTypes) {
		this.constraintElements = List.copyOf(constraintElements);
		this.accountTypes = List.copyOf(accountTypes);
	}

	/** The kinds of ledger that may be chosen. */
	@NotNull
	public List<LedgerBaseConstraintElement> getConstraintElements() {
		return constraintElements;
	}

	/** All configured account types. */
	@NotNull
	public List<IDEAccountType> getIDEAccountTypeConfigurations() {
		return accountTypes;
	}

	/** The account types of the kinds of ledger that may be chosen. */
	@NotNull
	public List<IDEAccountType> getIDEAccountTypeConfigurationsForSelectableElements() {
		return accountTypes.stream().filter(t -> constraintElements.contains(t.getLedger())).collect(Collectors.toList());
	}
}
