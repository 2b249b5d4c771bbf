/*
 * Sets the context-menu rules for organisation group nodes in the consolidation hierarchy by
 * overriding the hooks of AbstractOrganisationElementPopupType. Each capability flag returns true
 * without looking at the node, so no group-specific check narrows them here. The new menu offers
 * groups and sub-totals, plus one extra entry for a user-defined reference. The action that
 * creates a group is hidden while no general ledger exists, and the working area gets one
 * paste-reference action.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewConsolidationGroupUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewUserDefinedReferenceUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.PasteReferenceConsolidatableElementUserActionUtil;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrganisationGroupPopupType extends AbstractOrganisationElementPopupType {
    public OrganisationGroupPopupType() {
        super(OrganisationElementMetaData.ORGANISATION_GROUP);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode selectedNode) {
        // A group may receive nested groups and sub-totals as new children; the selected node is
        // not consulted, so every group gets the same list.
        return Arrays.asList(OrganisationElementMetaData.ORGANISATION_GROUP, OrganisationElementMetaData.ORGANISATION_SUB_TOTAL);
    }

    @Override
    protected AbstractUserAction getAdditionalNewUserAction(ConsolidatableElementTreeDataNode node, UIContext context) {
        // The extra entry sits beside the typed ones, and its reference type is fixed to the enum
        // constant given here.
        return new NewUserDefinedReferenceUserAction(
                context, node, NewUserDefinedReferenceUserAction.ReferenceType.LEGAL_ENTITY_OR_BUSINESS_UNIT_BUSINESS_UNIT_GROUP);
    }

    /**
     * The flags from here down to isNewActionable ignore their argument, so they answer the same
     * for every group node.
     */
    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        // The signature allows null, but group nodes always ask for the create-and-modify right of
        // the consolidation hierarchy.
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted, UIContext context) {
        NewConsolidationGroupUserAction userAction = new NewConsolidationGroupUserAction(context, nodeForActionsAccessPermitted);

        // hide when no general ledger exists

        boolean userActionInvisible = StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER).isEmpty();
        // The ledger list is built again each time this action is created, so visibility follows
        // the ledgers that exist at that moment; with at least one general ledger the flag is
        // false and the action shows.
        userAction.setVisible(!userActionInvisible);

        return userAction;
    }

    @Override
    protected @NotNull List<UserAction> createWorkingAreaSpecificUserActions(TreeDataNodeSelection selection, UIContext context) {
        // An immutable one-element list holding the paste-reference action, which is built from
        // the whole selection rather than from a single node.
        return Collections.singletonList(PasteReferenceConsolidatableElementUserActionUtil.createPasteReferenceConsolidatableElementUserAction(selection, context));
    }
}
