/*
 * Has the same supertypes as ConsolidationUnitReference and adds no members, so the two differ
 * only as separate types that code can tell apart.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;

public interface ConsolidationUnitStornoReference extends OrganisationElement,FinancialUnitReference<ConsolidationAreaElement, ConsolidationUnit> {
}
