package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionRQLCapable;

import ln.imdb.Persistent;

/**
 * The {@link ConsolidationDimension} represents a group of related {@link ConsolidationDimensionElement}s.
 */
@Persistent
public interface ConsolidationDimension extends ConsolidationAreaElement, ConsolidationDimensionRQLCapable {
	// no methods here
}
