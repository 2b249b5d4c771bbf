package com.calnolio.summa.database.accountvalue.changeactions;

import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.QuoteConsolidationUpdateEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ProfitCenterEnableQuoteAction extends AbstractAVABChangeAction {

	private final OrganisationElementReference reference;
	
	public ProfitCenterEnableQuoteAction(OrganisationElementReference reference) {
		super(false);
		this.reference = reference;
		reportConsolidatableChange(reference);
	}

	/**
	 * Order matters: the reference is filled from its target, and the target's saldo switch
	 * sources are removed from the parent. Next, the reference's stored values are cleared, and
	 * the quote enhancer runs last.
	 */
	@Override
	public void execute() {
		// only the reference values get filled
		ValueDatabaseFacade.createReferenceValuesFromSourceWithoutSaldoSwitch(reference.getTarget(), reference);
		
		// remove the values of the target from the parent's saldo switch value sources
		if (reference.getValueParent() != null) {
			// Maps every saldo switch value source to null; a raw map is used so it can be passed
			// to generateUpdates.
			Map valueSources = new HashMap<>();
			for (ValueSource valueSource : ValueSourceGroup.SALDO_SWITCH_VALUE_SOURCES.getValueSources()) {
				valueSources.put(valueSource, null);
			}
			// The values come from the reference's target, and REMOVE_VALUES_FROM_PARENT takes
			// them off the parent rather than adding them. This step is skipped when there is no
			// value parent.
			updateParentValues(reference.getValueParent(), 
					() -> InnerAccountValueUpdate.generateUpdates(valueSources, 
																  ValueDatabaseFacade.getAllConsolidatableValues(reference.getTarget()), 
																  EnumSet.of(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT)));
		}
		
		// clear the stored values of the reference
		LNValueStorage.current().clearFinancialValueHoldersValues(Collections.<FinancialValueHolder>singleton(reference), false);
		
		// Runs after the clear, so quote consolidation starts from empty reference values.
		AccountValueStoringEngine.executeEnhancer(QuoteConsolidationUpdateEnhancer.createQuoteChangeEnhancer(reference));
	}
}
