/*
 * Defines the common contract for elements of the organisation hierarchy, joining the
 * consolidatable element, managed name, element user, metadata tree element, RQL element and
 * creation info provider contracts. Implementers must supply createCopy, which copies an element
 * under a given non-null parent with optional change hints. Two defaults are supplied: tree
 * children come from the child-parent support's sortable children, and hasReference answers false
 * unless overridden.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.api.ConsolidationDimensionElementCreationInfoProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public interface OrganisationElement
	extends ConsolidatableElement<OrganisationElement>, ManagedNameIdentifiable, ElementUser, OrganisationElementMetaData.OrganisationElementMetaDataTreeElement<ConsolidatableElement<OrganisationElement>>, RQLOrganisationElement, ConsolidationDimensionElementCreationInfoProvider
{
	String NAMESPACE_CONSOLIDATABLE_HIERARCHY = "namespaceConsolidatableHierarchyTreeElement";

	OrganisationElement createCopy(@NotNull OrganisationElement parent, Set<OptionalStructureChangeHint> changeHints);

	@NotNull
	default List<OrganisationElementMetaData.OrganisationElementMetaDataTreeElement> getTreeChildren()
	{
		// The raw cast lets the collected children be returned as metadata tree elements without a
		// check on each element; collecting builds a new list on each call.
		return (List) getChildParentSupport().getSortableChildren().stream().collect(Collectors.toList());
	}

	/** Only references (and subtotals standing for another subtotal) have a target. */
	@Override
	default boolean hasReference()
	{
		return false;
	}
}
