/*
 * Turns quoting off for an organisation element reference and makes its parent aggregate the
 * target's values directly again. The reference's values are removed from its parents and cleared,
 * and its position saldo switch values are wiped. The target's values are added to the parent, and
 * saldo switches are recalculated for the parent's consolidation hierarchy.
 */
package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.ConsolidationSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

public class ProfitCenterReferenceDisableQuoteChangeAction extends AbstractAVABChangeAction {

	private OrganisationElementReference reference;
	
	public ProfitCenterReferenceDisableQuoteChangeAction(OrganisationElementReference reference) {
		super(false);
		this.reference = reference;
		reportConsolidatableChange(reference);
	}

	@Override
	public void execute() {
		// REMOVE_VALUES_FROM_PARENT together with CLEAR_VALUES removes the reference's values
		// upward and clears them in the same pass.
		updateParentValues(reference, 
				() -> InnerAccountValueUpdate.generateUpdates(Collections.singletonMap((ValueSource) null, null), 
															  ValueDatabaseFacade.getAllConsolidatableValues(reference), 
															  EnumSet.of(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT, ValueHandleStrategy.CLEAR_VALUES)));
		ValueDatabaseFacade.clearAllValues(ValueDatabaseFacade.getPositionSaldoSwitchValues(reference));

		// the parent gets the values of the target again
		if (reference.getValueParent() != null) {
			// Passes no strategy, so the target's values are stored against the value parent
			// instead of removed.
			updateParentValues(reference.getValueParent(), 
					() -> InnerAccountValueUpdate.generateUpdates(Collections.singletonMap((ValueSource) null, null), 
																  ValueDatabaseFacade.getAllConsolidatableValues(reference.getTarget()), 
																  Collections.<ValueHandleStrategy> emptySet()));
		}
	
		// re-calculate saldo switch values of affected values
		ConsolidationSaldoSwitchEnhancer.executeForConsolidationHierarchyRecalculation(new HashSet<>(Collections.singleton(reference.getValueParent())));
	}
}
