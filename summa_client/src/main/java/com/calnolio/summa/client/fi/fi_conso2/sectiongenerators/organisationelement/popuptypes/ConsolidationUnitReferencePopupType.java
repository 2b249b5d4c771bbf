/*
 * Handles a node that refers to a single consolidation unit. No child types can be created beneath
 * it, and createUserAction throws. Renaming depends on the reference using individual attributes,
 * and deletion on it being a direct reference. Cutting is blocked only when the parent is a
 * residual-value node. Copy and hyperlink copy are always allowed. Sort and the new action are
 * left to the base class.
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

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ConsolidationUnitReferencePopupType extends AbstractOrganisationElementPopupType
{
    public ConsolidationUnitReferencePopupType()
    {
        super(OrganisationElementMetaData.CONSOLIDATION_UNIT_REFERENCE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode selectedNode)
    {
        // The empty list means no element type may be created below a unit reference.
        return Collections.emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode selectedNode, UIContext context)
    {
        // Any call throws UnsupportedOperationException, because no element type is ever offered
        // below this node.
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
     * Only a reference that uses individual attributes may be renamed. The node must be an
     * OrganisationElementReferenceTreeDataNode.
     */
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // only individual reference might be renamed
        OrganisationElementReferenceTreeDataNode referenced = (OrganisationElementReferenceTreeDataNode) selectedNode;
        return referenced.isUseIndividualAttributes();
    }

    /**
     * A node that isDirectReference rejects cannot be deleted here.
     */
    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // only rule based nodes might be deleted not the virtual auto created nodes
        return OrganisationElementMetaData.isDirectReference(selectedNode);
    }

    /**
     * The parent is cast to OrganisationElementTreeDataNode and compared with RESIDUAL_VALUE.
     * Example: a unit reference under a residual-value node gives false; under any other parent
     * type it gives true.
     */
    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return !ConsolidatableElementMetaData.isNodeType(
            (OrganisationElementTreeDataNode) selectedNode.getParent(),
            OrganisationElementMetaData.RESIDUAL_VALUE);
    }
    
    @Nullable
    @Override
    protected Permission getWorkspacePermission()
    {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
