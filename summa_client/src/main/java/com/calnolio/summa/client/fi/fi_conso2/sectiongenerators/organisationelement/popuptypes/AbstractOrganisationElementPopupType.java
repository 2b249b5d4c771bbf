package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The abstract base class for the popup types of organisation element tree data nodes.
 * 
 */
public abstract class AbstractOrganisationElementPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<OrganisationElementMetaData, ConsolidatableElementTreeDataNode> {

    /**
     * Initialises new instance of this class.
     *
     * @param elementType the type of element this popup is for
     */
    protected AbstractOrganisationElementPopupType(OrganisationElementMetaData elementType) {
        super(elementType);
    }
    
    /**
     * Determines whether or not a node belongs to an individual hierarchy
     * 
     * @param node the node to check
     * @return true if the corresponding reference element of the node has an individual presentation type, false otherwise
     */
    protected final boolean isIndividualHierarchy(OrganisationElementTreeDataNode node) {
        // Resolves the element that corresponds to this node among the five listed reference
        // types. The result may be null. Both casts assume the node is a metadata tree element and
        // the match is an organisation element tree element; otherwise a ClassCastException is
        // thrown.
        OrganisationElementMetaData.@Nullable OrganisationElementMetaDataTreeElement root = (OrganisationElementMetaData.OrganisationElementMetaDataTreeElement) ConsolidatableElementMetaData.findCorresponding((ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) node, 
                new ConsolidatableElementMetaData[]{OrganisationElementMetaData.ACCOUNTING_AREA_REFERENCE, OrganisationElementMetaData.CONSOLIDATION_ACCOUNTING_AREA_REFERENCE, OrganisationElementMetaData.BUSINESS_UNIT_GROUP_REFERENCE, OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE, OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_REFERENCE});
        // When no corresponding reference element is found, the hierarchy is treated as having
        // presentation type NONE.
        PresentationType presentationType = root == null ? PresentationType.NONE : root.getPresentationType();
        // A null presentation type counts as not individual, so this method returns false rather
        // than throwing.
        return presentationType != null ? presentationType.isIndividual() : false;
    }
    
    @Override
    protected boolean isCopiedChildValidToPaste(@NotNull ConsolidatableElementTreeDataNode parentMetaData, @NotNull ConsolidatableElementTreeDataNode childNode) {
        // A copied child may be pasted only if the parent accepts this element type as a child and
        // the child passes the paste check for a copy. Both nodes are cast to metadata tree
        // elements, so they must implement that interface.
        return getMetaData().isChildTypeValid((ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) parentMetaData) && getMetaData().isChildValidToPaste((ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) childNode, (ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) parentMetaData, ConsolidatableElementMetaData.ElementAction.WILL_BE_COPIED);
    }
}
