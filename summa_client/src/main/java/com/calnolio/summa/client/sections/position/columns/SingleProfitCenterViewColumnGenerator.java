/*
 * Fills a group with one column group for the context's single organisation element, using its
 * up-to-date consolidatable form, and returns that element as the group's list.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Collections;
import java.util.List;

public class SingleProfitCenterViewColumnGenerator extends ViewTypeColumnGenerator {


	@Override
	public List<DimObject> fillGroupList(ColumnGroup group, FinancialViewConfigContext columnContext) {

		OrganisationElementTreeDataNode singleElement = columnContext.getSingleOrganisationElement();
		// The group is created and added before the null check. Only the returned list depends on
		// singleElement, and it is empty when singleElement is null.
		SingleConsolidatableColumnGroup columnPart = new SingleConsolidatableColumnGroup(ConsolidatableElementClientUtil.getUpToDateConsolidatableElement(singleElement), columnContext);
		group.addItem(columnPart);
		return singleElement != null ? Collections.singletonList(singleElement) : Collections.emptyList();
	}

}
