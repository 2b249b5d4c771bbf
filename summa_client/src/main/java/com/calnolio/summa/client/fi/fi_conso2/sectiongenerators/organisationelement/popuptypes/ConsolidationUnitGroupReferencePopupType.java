/*
 * Handles a node that refers to a consolidation-unit group. Child creation and sorting follow the
 * individual-hierarchy setting. Rename follows the reference's individual-attributes flag.
 * Deletion depends on whether the node is a direct reference. createUserAction has no action to
 * build and throws. Copy, hyperlink copy, cut and the new action are always allowed.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ConsolidationUnitGroupReferencePopupType extends AbstractOrganisationElementPopupType
{
    public ConsolidationUnitGroupReferencePopupType()
    {
        super(OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_REFERENCE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode selectedNode)
    {
        // In an individual hierarchy an individual group and a sub total may be added; otherwise
        // nothing may be added.
        if (isIndividualHierarchy((OrganisationElementTreeDataNode) selectedNode))
        {
            return Arrays
                .asList(OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL, OrganisationElementMetaData.ORGANISATION_SUB_TOTAL);
        }
        else
        {
            return Collections.emptyList();
        }
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode selectedNode, UIContext context)
    {
        // Any call throws UnsupportedOperationException. Creation under this node relies only on
        // the child types listed above.
        throw new UnsupportedOperationException("snh");
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    /**
     * The cast requires an OrganisationElementReferenceTreeDataNode. A reference that does not use
     * individual attributes cannot be renamed.
     */
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // only individual reference might be renamed
        OrganisationElementReferenceTreeDataNode referenced = (OrganisationElementReferenceTreeDataNode) selectedNode;
        return referenced.isUseIndividualAttributes();
    }

    /**
     * isDirectReference is the only test; any node it rejects offers no delete.
     */
    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // only rule based nodes might be deleted not the virtual auto created nodes
        return OrganisationElementMetaData.isDirectReference(selectedNode);
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    /**
     * Both conditions must hold. Example: a direct reference in a non-individual hierarchy gives
     * false. So does a non-direct reference in an individual hierarchy.
     */
    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode selectedNode)
    {
        return OrganisationElementMetaData.isDirectReference(selectedNode)
            && isIndividualHierarchy((OrganisationElementTreeDataNode) selectedNode);
    }
    
    @Nullable
    @Override
    protected Permission getWorkspacePermission()
    {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
