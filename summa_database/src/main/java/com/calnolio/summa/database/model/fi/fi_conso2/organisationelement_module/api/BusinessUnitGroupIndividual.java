/*
 * Combines OrganisationElement with FinancialUnitGroupIndividual and narrows the overridden
 * getTargetFinancialArea to return an AccountingArea.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;

public interface BusinessUnitGroupIndividual extends OrganisationElement, FinancialUnitGroupIndividual {

	@Override
	AccountingArea getTargetFinancialArea();

}
