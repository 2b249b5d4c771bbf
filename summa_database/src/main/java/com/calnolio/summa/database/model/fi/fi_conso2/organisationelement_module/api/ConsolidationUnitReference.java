/*
 * Types an organisation element as a reference to a consolidation unit among consolidation area
 * elements, adding no members beyond those of its supertypes.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;

public interface ConsolidationUnitReference extends OrganisationElement, FinancialUnitReference<ConsolidationAreaElement, ConsolidationUnit> {

}
