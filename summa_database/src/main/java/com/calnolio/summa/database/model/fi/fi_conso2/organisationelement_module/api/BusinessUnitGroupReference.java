/*
 * Types an organisation element as a consolidatable reference to a business unit group among
 * accounting area elements. It also requires a cleanUpReferenceChildren operation and defines no
 * behaviour itself.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;

public interface BusinessUnitGroupReference extends OrganisationElement, FinancialConsolidatable,FinancialUnitGroupReference<AccountingAreaElement, BusinessUnitGroup> {

	void cleanUpReferenceChildren();
}
