/*
 * Reports a single organisation subtotal as the only changed consolidatable, never all of them,
 * and does no value work in execute.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;

import java.util.Collections;
import java.util.Set;

public final class SumChangeAction implements AVABChangeAction<OrganisationSubTotal> {

	private final OrganisationSubTotal subTotal;

	public SumChangeAction(OrganisationSubTotal subTotal) {
		this.subTotal = subTotal;
	}

	@Override
	public boolean allConsolidatablesChanged() {
		return false;
	}

	@Override
	public Set<OrganisationSubTotal> getChangedConsolidatables() {
		return Collections.singleton(subTotal);
	}

	@Override
	public void execute() {
	}
}
