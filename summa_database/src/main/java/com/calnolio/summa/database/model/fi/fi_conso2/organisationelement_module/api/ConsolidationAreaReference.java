/*
 * Types an organisation element as a reference to a consolidation area among consolidation area
 * elements. It redeclares createCopy with a @NotNull result, so a copy made under a non-null
 * parent with optional structure change hints must never be null. It also adds the same
 * alphabetical sorting notification that AccountingAreaReference declares.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ConsolidationAreaReference extends OrganisationElement, FinancialAreaReference<ConsolidationAreaElement, ConsolidationArea> {

	@Override
	@NotNull
	OrganisationElement createCopy(@NotNull OrganisationElement parent, Set<OptionalStructureChangeHint> changeHints);

	/**
	 * Notifies whether alphabetical sorting is set.
	 * @param sortAlphabetically alphabetical state
	 */
	void notifySetSortAlphabetically(final boolean sortAlphabetically);
}
