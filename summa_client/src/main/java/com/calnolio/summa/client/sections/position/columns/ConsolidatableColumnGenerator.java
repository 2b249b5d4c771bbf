package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.AccountingAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_util.Util;

/**
 * Adds one ConsolidatableColumnGroup per selected child of the current organisation element and
 * returns those children in the same order.
 */
public final class ConsolidatableColumnGenerator extends
		ViewTypeColumnGenerator {

	/**
	 * Whether the {@link OrganisationElementTreeDataNode}s from the first sub total
	 * to the end of the {@code OrganisationElement} should be selected instead
	 * of all children from the beginning.
	 * 
	 * If {@code true}, only elements from the sub total to the end are
	 * selected, or if no sub total node is found, all children are
	 * selected from the beginning.
	 * 
	 * If {@code false}, all children are selected from the beginning.
	 */
	private final boolean includeFromSubTotal;
	
	/**
	 * @param includeFromSubTotal whether to select only elements from the first sub total on, or all children.
	 */
	public ConsolidatableColumnGenerator(final boolean includeFromSubTotal) {
		this.includeFromSubTotal = includeFromSubTotal;
	}
	
	@Override
	public List<DimObject> fillGroupList(final ColumnGroup group,
			final FinancialViewConfigContext context) {

		List<DimObject> groupList = new ArrayList<DimObject>();

		OrganisationElementTreeDataNode subject =
				ConsolidatableElementClientUtil.getUpToDateConsolidatableElement(context.getOrganisationElement());
		
		List<OrganisationElementTreeDataNode> elements = new ArrayList<>();
		// Example: children [A, B, S1, C, S2] with S1 the first sub total give [S1, C, S2]. This
		// path keeps the tree order and is never sorted.
		if (includeFromSubTotal) {
			for (int i = 0; i < subject.getChildCount(); i++) {
				if (subject.getChild(i) instanceof OrganisationSubTotalTreeDataNode) {
					for (int j = i; j < subject.getChildCount(); j++) {
						elements.add((OrganisationElementTreeDataNode) subject.getChild(j));
					}
					break;
				}
			}
		}
		
		// This path also runs when no child is a sub total. Only here are the children sorted, and
		// only if the subject asks for it.
		if (elements.isEmpty()) {
			for (int i = 0; i < subject.getChildCount(); i++) {
				elements.add((OrganisationElementTreeDataNode) subject.getChild(i));
			}
			if (subject.sortChildren())
				Collections.sort(elements, OrganisationElementDataModel.consolidatableComparator);
		}
		
		for (OrganisationElementTreeDataNode elem : elements) {
			// A child counts as a sub total if its delegate is the persistent sub total class. An
			// accounting area reference whose delegate is a consolidation accounting area also
			// counts. Such groups use the consolidatable format.
			boolean isSubTotal =
					Util.equals(elem.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationSubTotal") ||
							elem instanceof AccountingAreaReferenceTreeDataNode &&
								Util.equals(elem.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea");

			group.addItem(new ConsolidatableColumnGroup(elem, context, isSubTotal) );
			// Every selected element must also be a DimObject.
			groupList.add((DimObject) elem);
		}
		return groupList;
	}
}
