/*
 * Types an organisation element as a consolidatable reference to a business unit among accounting
 * area elements. It redeclares the inherited getQuoteSupport as @NotNull, so implementations must
 * never return null from it.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;

import org.jetbrains.annotations.NotNull;

public interface BusinessUnitReference extends OrganisationElement, FinancialUnitReference<AccountingAreaElement, BusinessUnit>, FinancialConsolidatable {

	@Override
	@NotNull
	QuoteSupport getQuoteSupport();
}
