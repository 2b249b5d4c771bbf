/*
 * Persistent subtotal type that joins the financial unit subtotal contract with consolidation area
 * element and subtotal RQL capabilities.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitSubTotalRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;

import ln.imdb.Persistent;

/**
 * The area accessor below has no NotNull annotation, so callers should not assume a non-null
 * result.
 */
@Persistent
public interface ConsolidationUnitSubTotal extends ConsolidationAreaElement, FinancialUnitSubTotal, ConsolidationUnitSubTotalRQLCapable {

	/**
	 * Gets the associated {@link ConsolidationArea}.
	 *
	 * @return ConsolidationArea
	 */
	ConsolidationArea getConsolidationArea();

}
