/*
 * Carries one organisation element reference for a quote change through the account value update
 * enhancer as a context object. The constructor stores the reference, and the getter returns it as
 * it was given.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation;

import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;

/**
 * Account value update context for a quote change.
 */
public class QuoteChangeContext extends AVUpdateEnhancer.Context {

	private final OrganisationElementReference quoteChangeReference;
	
	public QuoteChangeContext(OrganisationElementReference quoteChangeReference) {
		this.quoteChangeReference = quoteChangeReference;
	}
	
	public OrganisationElementReference getQuoteChangeReference() {
		return quoteChangeReference;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer.Context#isConsolidationSaldoSwitchState()
	 */
	@Override
	public boolean isConsolidationSaldoSwitchState() {
		// Only delegates to the inherited implementation, so this context reports the same switch
		// state as the base context.
		return super.isConsolidationSaldoSwitchState();
	}
}
