/*
 * Decides, for a selected consolidation-area-reference node, which element types may be created
 * beneath it and which tree actions apply. getNewUserActionPopupTypes offers child types only when
 * the node has profit centers. createUserAction builds a user-defined-reference action limited to
 * consolidation areas. It enables that action only when the node's presentation type is not NONE.
 * Copy, hyperlink copy, delete, cut, sort and the new action are all allowed unconditionally.
 * Every edit is tied to the create-and-modify hierarchy permission.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewUserDefinedReferenceUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ConsolidationAreaReferencePopupType extends AbstractOrganisationElementPopupType
{
    public ConsolidationAreaReferencePopupType()
    {
        // Binds this popup type to the consolidation-area-reference metadata. The overridden hooks
        // below therefore describe nodes of that type.
        super(OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(
        ConsolidatableElementTreeDataNode selectedNode)
    {
        // The cast requires the selected node to be a ConsolidationAreaReferenceTreeDataNode; any
        // other node type fails here with a ClassCastException.
        ConsolidationAreaReferenceTreeDataNode consoAreaRefTD = (ConsolidationAreaReferenceTreeDataNode) selectedNode;
        // Example: a reference with profit centers yields three creatable child types (another
        // area reference, an individual unit group and a sub total). Without profit centers the
        // empty list means no child type is offered.
        return consoAreaRefTD.hasProfitCenters() //
                ? Arrays.asList(//
                    OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE, //
                    OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL, //
                    OrganisationElementMetaData.ORGANISATION_SUB_TOTAL)
                : Collections.<OrganisationElementMetaData>emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(
        ConsolidatableElementTreeDataNode selectedNode, UIContext context)
    {
        // The action is created with reference type CONSOLIDATION_AREA_ONLY. It is returned
        // whether or not the enabling check below applies.
        NewUserDefinedReferenceUserAction newProfitCenter = //
            new NewUserDefinedReferenceUserAction(
                context, selectedNode, NewUserDefinedReferenceUserAction.ReferenceType.CONSOLIDATION_AREA_ONLY);
        // The type check guards the cast below. For any other node type the action keeps whatever
        // enabled state it was constructed with.
        if (ConsolidatableElementMetaData.isNodeType(selectedNode,
            OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE))
        {
            // disable entry if presentation type is NONE - can not have profit centers
            ConsolidationAreaReferenceTreeDataNode consoAreaRefTD =
                (ConsolidationAreaReferenceTreeDataNode) selectedNode;
            // Example: presentation type NONE gives false, so the entry is built but disabled. Any
            // other presentation type enables it.
            newProfitCenter.setEnabled(consoAreaRefTD.getPresentationType() != PresentationType.NONE);
        }
        return newProfitCenter;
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
    protected boolean isDeletable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    @Nullable
    @Override
    protected Permission getWorkspacePermission()
    {
        // Modifying actions from this popup type are tied to the create-and-modify permission of
        // the consolidation hierarchy.
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }

}
