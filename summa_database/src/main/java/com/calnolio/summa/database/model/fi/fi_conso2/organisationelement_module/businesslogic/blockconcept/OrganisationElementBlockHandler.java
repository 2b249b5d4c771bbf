/*
 * Splits the sortable children of an organisation element into block containers of object IDs and
 * wraps them in a BlockContainerHandler. getBlockContainerHandler chooses one of two builders.
 * Folders and groups always get one container per child, and residual values always use grouping.
 * Every other element is routed by the presentation type found through its meta-data tree element:
 * individual or primary. The grouped builder walks the children in sort order, collecting
 * consecutive non-area references, reference-state sub totals and residual values into a shared
 * run, while every other child gets a container of its own.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.blockconcept;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.servlet.BlockHandler;
import com.calnolio.sarah.shared.container.BlockContainer;
import com.calnolio.sarah.shared.container.BlockContainerHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OrganisationElementBlockHandler implements BlockHandler {

    /**
     * Only organisation elements are handled; a null argument fails the instanceof test and yields
     * false.
     */
    @Override
    public boolean isResponsibleFor(@Nullable Identifiable identifiable) {
        return identifiable instanceof OrganisationElement;
    }

    @NotNull
    @Override
    public BlockContainerHandler getBlockContainerHandler(@NotNull Identifiable identifiable) {
        // The unchecked cast relies on the caller having passed isResponsibleFor first; any other
        // Identifiable raises ClassCastException here.
        final OrganisationElement organisationElement = (OrganisationElement) identifiable;

        //build individual or grouped block container handler
        if (isFolderOrGroup(organisationElement)) {
            // Folders and groups skip the presentation-type lookup entirely, so their children are
            // never grouped.
            return buildIndividualHandler(organisationElement);
        } else if (organisationElement instanceof FinancialUnitResidualValue) {
            return buildGroupedHandler(organisationElement);
        } else {
            // Elements that are neither folder, group nor residual value must also be meta-data
            // tree elements, otherwise this cast throws.
            final OrganisationElementMetaData.OrganisationElementMetaDataTreeElement element = (OrganisationElementMetaData.OrganisationElementMetaDataTreeElement) organisationElement;
            // When no matching meta-data entry exists the type is NONE; it then reaches a builder
            // only if NONE reports itself as individual or primary, and otherwise the exception
            // below is thrown.
            final PresentationType presentationType = findPresentationType(element);
            if (presentationType.isIndividual()) {
                return buildIndividualHandler(organisationElement);
            } else if (presentationType.isPrimary()) {
                return buildGroupedHandler(organisationElement);
            } else {
                // Any presentation type that is neither individual nor primary is rejected rather
                // than given a default layout.
                throw new IllegalArgumentException("Unsupported presentation type: " + presentationType.toString());
            }
        }
    }

    //references and residual values are grouped, every other child gets its own block container
    private BlockContainerHandler buildGroupedHandler(final OrganisationElement organisationElement) {
        final List<BlockContainer> blockContainers = new ArrayList<BlockContainer>();
        final List<Long> tempGrouping = new ArrayList<Long>();

        // Children are visited in sortable order, so a run only spans neighbours in that order:
        // for children A reference, B reference, S plain sub total, R residual value, A and B
        // share a run that S ends, and R starts a new run.
        for (final OrganisationElement cur : organisationElement.getChildParentSupport().getSortableChildren()) {
            // Because && binds tighter than ||, this reads (reference target and not a financial
            // area reference) or residual value, so a financial area reference never joins a run
            // while a residual value always does.
            if (isReferenceTarget(cur) && !(cur instanceof FinancialAreaReference) || cur instanceof FinancialUnitResidualValue) {
                tempGrouping.add(Long.valueOf(cur.getObjectID()));
            } else {
                if (!tempGrouping.isEmpty()) {
                    blockContainers.add(new BlockContainer(Collections.unmodifiableList(tempGrouping)));
                    tempGrouping.clear();
                }
                // Each non-groupable child, including every financial area reference, gets a
                // one-element container after the pending run is closed, which keeps the sort
                // order.
                blockContainers.add(new BlockContainer(Collections.singletonList(Long.valueOf(cur.getObjectID()))));
            }
        }

        // A run that reaches the last child has no following non-groupable child to close it, so
        // it is flushed here.
        if (!tempGrouping.isEmpty()) {
            blockContainers.add(new BlockContainer(Collections.unmodifiableList(tempGrouping)));
            tempGrouping.clear();
        }

        return new BlockContainerHandler(blockContainers);
    }

    //all values should act as block element
    private BlockContainerHandler buildIndividualHandler(final OrganisationElement organisationElement) {
        final List<BlockContainer> blockContainers = new ArrayList<BlockContainer>();
        // One singleton container per child in sortable order with no type checks; an element
        // without children yields a handler over an empty list.
        for (final OrganisationElement cur : organisationElement.getChildParentSupport().getSortableChildren()) {
            blockContainers.add(new BlockContainer(Collections.singletonList(Long.valueOf(cur.getObjectID()))));
        }
        return new BlockContainerHandler(blockContainers);
    }

    //true for references and for sub totals in reference state
    private boolean isReferenceTarget(final OrganisationElement organisationElement) {
        // A sub total counts as a reference only while its state is REFERENCE; in any other state
        // it is treated like an ordinary child.
        return organisationElement instanceof OrganisationElementReference ||
                (organisationElement instanceof OrganisationSubTotal && ((OrganisationSubTotal) organisationElement).getState() == OrganisationSubTotalState.REFERENCE);
    }

    private boolean isFolderOrGroup(final OrganisationElement organisationElement) {
        return organisationElement instanceof OrganisationFolder || organisationElement instanceof OrganisationGroup;
    }

    private PresentationType findPresentationType(final OrganisationElementMetaData.OrganisationElementMetaDataTreeElement organisationElement) {
        // Looks up the element's counterpart among the five reference meta-data kinds below and
        // takes its presentation type; when none corresponds, NONE is returned instead of null.
        OrganisationElementMetaData.OrganisationElementMetaDataTreeElement specificPresentationType = ConsolidatableElementMetaData
                .findCorresponding(organisationElement,
                        OrganisationElementMetaData.ACCOUNTING_AREA_REFERENCE,
                        OrganisationElementMetaData.CONSOLIDATION_ACCOUNTING_AREA_REFERENCE,
                        OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE,
                        OrganisationElementMetaData.BUSINESS_UNIT_GROUP_REFERENCE,
                        OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_REFERENCE);
        if (specificPresentationType != null) {
            return specificPresentationType.getPresentationType();
        } else {
            return PresentationType.NONE;
        }
    }
}
