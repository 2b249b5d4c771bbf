/*
 * Narrows AccountingAreaReference so that getTarget returns a non-null
 * ConsolidationAccountingArea, letting callers use it without casting.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;

import org.jetbrains.annotations.NotNull;

public interface ConsolidationAccountingAreaReference extends AccountingAreaReference
{
	@Override
	@NotNull
	ConsolidationAccountingArea getTarget();
}
