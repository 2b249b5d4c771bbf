/*
 * Handles organisation folder nodes, the most permissive popup type here. A folder may receive
 * groups and subfolders, a user-defined reference to legal entities or business units, and a
 * paste-reference action. createUserAction builds a new-folder action. getAdditionalNewUserAction
 * adds the reference action. createWorkingAreaSpecificUserActions supplies the paste action for
 * the whole selection. All edit operations are allowed, except that a folder without a parent
 * cannot be renamed.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewOrganisationFolderUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewUserDefinedReferenceUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.PasteReferenceConsolidatableElementUserActionUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrganisationFolderPopupType extends AbstractOrganisationElementPopupType
{
    public OrganisationFolderPopupType()
    {
        super(OrganisationElementMetaData.ORGANISATION_FOLDER);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode selectedNode)
    {
        // The explicit type witness lets Arrays.asList accept the null element between group and
        // folder. The returned list therefore holds three entries, one of them null.
        return Arrays.<OrganisationElementMetaData>asList(OrganisationElementMetaData.ORGANISATION_GROUP, null,
            OrganisationElementMetaData.ORGANISATION_FOLDER);
    }

    @Override
    protected AbstractUserAction getAdditionalNewUserAction(ConsolidatableElementTreeDataNode selectedNode,
        UIContext context)
    {
        // A new reference action is built on each call. Its reference type is
        // LEGAL_ENTITY_OR_BUSINESS_UNIT_BUSINESS_UNIT_GROUP, so it is separate from the
        // consolidation-area-only variant.
        return new NewUserDefinedReferenceUserAction(context, //
            selectedNode, //
            NewUserDefinedReferenceUserAction.ReferenceType.LEGAL_ENTITY_OR_BUSINESS_UNIT_BUSINESS_UNIT_GROUP);
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode selectedNode, UIContext context)
    {
        // The action is returned without any enabled-state check, unlike the consolidation area
        // reference type.
        return new NewOrganisationFolderUserAction(context, selectedNode);
    }

    @Override
    @NotNull
    protected List<UserAction> createWorkingAreaSpecificUserActions(TreeDataNodeSelection selection, UIContext context)
    {
        // Works on the whole TreeDataNodeSelection, not one node. It returns an immutable
        // one-element list holding the paste-reference action from the utility.
        return Collections.singletonList(PasteReferenceConsolidatableElementUserActionUtil
            .createPasteReferenceConsolidatableElementUserAction(selection, context));
    }

    /**
     * A folder with a null parent is a top-level node and cannot be renamed; every folder below it
     * can.
     */
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return selectedNode.getParent() != null;
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // folder may be copied as also other nodes
        return true;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode selectedNode)
    {
        // folder may be copied as hyper-link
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
        // we can sort the objects of folder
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
        // Folder edits require the same create-and-modify hierarchy permission as the other
        // organisation element popup types.
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
