/*
 * Types an organisation element as a reference to a consolidation unit group among consolidation
 * area elements. Like BusinessUnitGroupReference, it requires a cleanUpReferenceChildren
 * operation.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;

public interface ConsolidationUnitGroupReference extends OrganisationElement,FinancialUnitGroupReference<ConsolidationAreaElement, ConsolidationUnitGroup> {

	void cleanUpReferenceChildren();
}
