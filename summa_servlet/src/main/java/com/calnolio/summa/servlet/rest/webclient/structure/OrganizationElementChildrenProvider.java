/*
 * Lists the child organisation elements shown below an organisation row. The element is taken from
 * the row dimension provider, or from its initial drill-down element when none is set. Its
 * sortable children are then kept only where the organisation data model filter's tree-visibility
 * check passes.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.OrganisationElementDataModelFilter;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Provides child organisation elements for a parent potentially having some.
 *
 */
public class OrganizationElementChildrenProvider implements ChildrenProvider {

    @Override
    @NotNull
    public Stream<? extends Identifiable> getChildren(@NotNull RowDimensionProvider rowDimensionProvider) {
        // A new filter is created on each call, so no filter state is shared between calls.
        OrganisationElementDataModelFilter organisationElementDataModelFilter = new OrganisationElementDataModelFilter();

        ConsolidatableElement<?> organizationElement = resolveOrganizationElement(rowDimensionProvider);
        return organizationElement.getChildParentSupport().getSortableChildren().stream()
                .filter(organisationElementDataModelFilter::showTreeElement);
    }

    @NotNull
    private ConsolidatableElement<?> resolveOrganizationElement(@NotNull RowDimensionProvider rowDimensionProvider) {
        ConsolidatableElement<?> organizationElement = rowDimensionProvider.getOrganizationElement();
        // Falls back to the initial drill-down element when the row has no organisation element
        // yet. The result is used without a null check, so one of the two must be set.
        return organizationElement != null ? organizationElement : rowDimensionProvider.getInitialDrillDownOrganizationElement();
    }

}
