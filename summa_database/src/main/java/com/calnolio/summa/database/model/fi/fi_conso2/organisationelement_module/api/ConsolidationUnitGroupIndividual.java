/*
 * Extends FinancialUnitGroupIndividual without adding members, giving consolidation unit groups a
 * type of their own.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;

public interface ConsolidationUnitGroupIndividual extends FinancialUnitGroupIndividual
{
}
