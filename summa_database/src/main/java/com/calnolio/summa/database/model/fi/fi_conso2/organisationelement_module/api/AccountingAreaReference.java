/*
 * Declares a reference to an accounting area. It joins the financial area reference contract,
 * typed to accounting area elements and accounting areas, with FinancialConsolidatable, and adds
 * one callback for the alphabetical sorting state.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;

public interface AccountingAreaReference
	extends FinancialAreaReference<AccountingAreaElement, AccountingArea>, FinancialConsolidatable
{
	/**
	 * Notifies whether alphabetical sorting is set.
	 * @param sortAlphabetically alphabetical state
	 */
	void notifySetSortAlphabetically(final boolean sortAlphabetically);
}
