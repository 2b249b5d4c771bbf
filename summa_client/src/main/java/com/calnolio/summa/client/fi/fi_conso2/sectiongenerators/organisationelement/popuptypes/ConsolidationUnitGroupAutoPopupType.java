/*
 * Describes the actions for an automatically created consolidation-unit group node. Whether child
 * types can be created, and whether sorting is allowed, depends on isIndividualHierarchy.
 * isIndividualHierarchy is called with the node cast to OrganisationElementTreeDataNode. Copy,
 * cut, delete and rename are not overridden here, so the base class defaults decide them. The
 * hyperlink copy and the new action are always allowed.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ConsolidationUnitGroupAutoPopupType extends AbstractOrganisationElementPopupType
{
    public ConsolidationUnitGroupAutoPopupType()
    {
        super(OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_AUTO);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode selectedNode)
    {
        // In an individual hierarchy two child types are offered, an individual unit group and a
        // sub total. Otherwise the empty list means nothing can be created below this node.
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
        // Any call throws UnsupportedOperationException; this type supplies no create action of
        // its own.
        throw new UnsupportedOperationException("snh");
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode selectedNode)
    {
        // Hyperlink copy is allowed for every auto group, whatever hierarchy it sits in.
        return true;
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    /**
     * Returns true only in an individual hierarchy, the same condition that gates the child types
     * above.
     */
    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode selectedNode)
    {
        // Sort-Action of auto groups depends on IndividualHierarchy setting
        return isIndividualHierarchy((OrganisationElementTreeDataNode) selectedNode);
    }

    @Nullable
    @Override
    protected Permission getWorkspacePermission()
    {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
