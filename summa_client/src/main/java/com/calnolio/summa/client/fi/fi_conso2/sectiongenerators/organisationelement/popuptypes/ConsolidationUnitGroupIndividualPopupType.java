/*
 * Handles individual consolidation-unit group nodes, which may always get further individual
 * groups or sub totals as children. createUserAction builds an action to create a new individual
 * group. That action is enabled only in an individual hierarchy. Copy, cut, rename, sort and the
 * new action are always allowed. Deletion is refused when any descendant at any depth is a
 * consolidation-unit reference. That check is made by the recursive hasUnitReferenceDescendant.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewConsolidationUnitGroupIndividualUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ConsolidationUnitGroupIndividualPopupType extends AbstractOrganisationElementPopupType
{
    public ConsolidationUnitGroupIndividualPopupType()
    {
        super(OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode selectedNode)
    {
        // Unlike the auto and reference group types, this list does not depend on the hierarchy
        // kind. The same two child types are always offered.
        return Arrays
            .asList(OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL, OrganisationElementMetaData.ORGANISATION_SUB_TOTAL);
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode selectedNode, UIContext context)
    {
        // we only allow creating of units in an individual hierarchy
        NewConsolidationUnitGroupIndividualUserAction unit =
            new NewConsolidationUnitGroupIndividualUserAction(context, selectedNode);
        // The action is always returned, but it is disabled outside an individual hierarchy. The
        // node must be an OrganisationElementTreeDataNode for the cast to succeed.
        unit.setEnabled(isIndividualHierarchy((OrganisationElementTreeDataNode) selectedNode));
        return unit;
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

    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    /**
     * Delete cost grows with the size of the subtree, because the whole subtree may be walked
     * before false is known.
     */
    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // we can NOT delete a cu_group_individual which has a cu_unit_reference
        // anywhere below it
        return !hasUnitReferenceDescendant(selectedNode);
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

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }
    
    @Nullable
    @Override
    protected Permission getWorkspacePermission()
    {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }

    /**
     * Walks the subtree depth first and stops at the first consolidation-unit reference found.
     * Example: a group holding a subgroup that holds a unit reference. The outer loop recurses
     * into the subgroup, finds the reference and returns true up both levels. A node without
     * children returns false.
     */
    private boolean hasUnitReferenceDescendant(ConsolidatableElementTreeDataNode selectedNode)
    {
        for (TreeDataNode treeDataNode : selectedNode.getChildren())
        {
            if (treeDataNode instanceof ConsolidationUnitReferenceTreeDataNode)
            {
                return true;
            }
            else if (hasUnitReferenceDescendant((ConsolidatableElementTreeDataNode) treeDataNode))
            {
                return true;
            }
        }
        return false;
    }
}
