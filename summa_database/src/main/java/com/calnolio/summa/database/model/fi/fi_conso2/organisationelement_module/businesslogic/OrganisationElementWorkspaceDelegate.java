/*
 * Supplies the fixed settings that the organisation-element workspace reports through
 * WorkspaceDelegate: a namespace, a workspace object ID, a default row format, a display name
 * taken from ConsolidatableWorkspaceType, the attribute dimension type and a structure validator.
 * The class holds no state, so one shared instance is exposed as a constant, and
 * PersistentOrganisationFolder returns it as its area workspace delegate. Two methods throw
 * instead of answering, so callers must never ask this workspace for a default tree node or for
 * reference logic.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.WorkspaceStructureValidator;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

/**
 * The persistent delegate for the {@link com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType#ORGANISATION_ELEMENT_WORKSPACE}.
 */
public class OrganisationElementWorkspaceDelegate implements WorkspaceDelegate<OrganisationElement> {

    /** public singleton instance */
    public static final OrganisationElementWorkspaceDelegate ORGANISATION_ELEMENT_WORKSPACE_DELEGATE = new OrganisationElementWorkspaceDelegate();

    @Override
    public String getNamespace() {
        return "namespaceConsolidatableHierarchyTreeElement";
    }

    @Override
    public InternalNavigationPoint createNavigationPoint(OrganisationElement self) throws NavigationException {
        // The navigation point carries the element's name data and object ID under the section
        // prefix, with the show-hierarchy permission check attached through checkPermission.
        return new ObjectIDNavigationPoint("consolidationHierarchySection_", self.getNameData(), self.getObjectID()).checkPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY);
    }

    @Override
    public long getWorkspaceOID() {
        return 1452L;
    }

    @Override
    public int getDefaultRowFormatID() {
        return Resources.FORMAT_CONTENT_BLUE;
    }

    @Override
    public TreeDataNode createDefaultTreeDataNode(Symbol symbol, int rowFormatID, OrganisationElement self) {
        // The folder and reference classes in this workspace override createTreeDataNode, so
        // reaching this default is treated as an error; the message names the concrete element
        // class to help find the caller.
        throw new UnsupportedOperationException("snh: element class name is " + self.getClass().getName());
    }

    @Override
    public UIName getWorkspaceName() {
        return ConsolidatableWorkspaceType.ORGANISATION_ELEMENT_WORKSPACE.getWorkspaceName();
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CONSOLIDATIONUNITS;
    }

    @Override
    public WorkspaceStructureValidator getWorkspaceStructureValidator() {
        return WorkspaceStructureValidator.ORGANISATION_ELEMENT;
    }

    @Override
    public WorkspaceReferenceLogic<OrganisationElement> getReferenceLogicFactory() {
        // Throws on every call, whatever the state.
        throw new UnsupportedOperationException("snh: Reference elements are no referenced elements!");
    }


}
