/*
 * Sets the context-menu rules for organisation sub-total nodes. Nothing can be created below a
 * sub-total, while copy and copy as hyperlink are always offered. Rename depends on whether the
 * reference node uses individual attributes. Delete depends on the sub-total state and the
 * hierarchy kind, and cut depends on the hierarchy kind and the parent type. The rename and delete
 * checks cast their argument, so they throw ClassCastException for a node of another class.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewOrganisationSubTotalUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class OrganisationSubTotalPopupType extends AbstractOrganisationElementPopupType {
    public OrganisationSubTotalPopupType() {
        super(OrganisationElementMetaData.ORGANISATION_SUB_TOTAL);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        // An empty list, so no new-element entries appear below a sub-total.
        return Collections.emptyList();
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        // True only when the reference node uses individual attributes; the cast requires an
        // OrganisationElementReferenceTreeDataNode.
        return ((OrganisationElementReferenceTreeDataNode) nodeForActionsAccessPermitted).isUseIndividualAttributes();
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        return true;
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        // The AUTO check runs first and overrides everything below it: an AUTO sub-total is not
        // deletable even inside an individual hierarchy.
        if (((OrganisationSubTotalTreeDataNode) nodeForActionsAccessPermitted).getState() == OrganisationSubTotalState.AUTO)
            return false;
        // In an individual hierarchy any non-AUTO sub-total may be deleted; elsewhere only the
        // parent type decides, so for example a non-AUTO sub-total under an organisation folder
        // returns false.
        if (isIndividualHierarchy((OrganisationElementTreeDataNode) nodeForActionsAccessPermitted)) {
            return true;
        } else {
            // allow deletion only if the parent is ORGANISATION_GROUP
            if (ConsolidatableElementMetaData.isNodeType(nodeForActionsAccessPermitted.getTreeParent(), OrganisationElementMetaData.ORGANISATION_GROUP))
                return true;
            else
                return false;
        }
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        // This uses the same hierarchy rule as delete, but without the state check and with
        // folders also accepted as parent. Outside an individual hierarchy, a sub-total under a
        // folder can be cut but not deleted.
        if (isIndividualHierarchy((OrganisationElementTreeDataNode) nodeForActionsAccessPermitted))
            return true;
        else
            return ConsolidatableElementMetaData.isNodeType(nodeForActionsAccessPermitted.getTreeParent(), OrganisationElementMetaData.ORGANISATION_FOLDER, OrganisationElementMetaData.ORGANISATION_GROUP);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted, UIContext context) {
        NewOrganisationSubTotalUserAction userAction = new NewOrganisationSubTotalUserAction(context, nodeForActionsAccessPermitted);

        // Enabled in an individual hierarchy or when the node is a group. The cast on the left of
        // || runs first, so the node must be an OrganisationElementTreeDataNode even when it is a
        // group.
        userAction.setEnabled(isIndividualHierarchy((OrganisationElementTreeDataNode) nodeForActionsAccessPermitted) ||
                nodeForActionsAccessPermitted instanceof OrganisationGroupTreeDataNode);

        return userAction;
    }
}
