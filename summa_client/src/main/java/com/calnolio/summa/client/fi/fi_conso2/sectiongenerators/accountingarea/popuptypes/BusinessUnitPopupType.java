/*
 * Defines the popup for single business units. They can be copied, linked, renamed, deleted and
 * cut, but they offer no New submenu because no child types are returned. When two or more
 * business units are selected together, a merge action is added. The workspace needs the
 * profit-center create-and-modify permission, while cut, delete and merge use the separate
 * merge-and-delete permission.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.MergeProfitCentersUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.NewBusinessUnitUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BusinessUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BusinessUnitPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    public BusinessUnitPopupType() {
        super(AccountingAreaElementMetaData.BUSINESS_UNIT);
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    /**
     * An empty list means the New submenu has no child types for a business unit.
     */
    @Override
    protected List<AccountingAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
        return Collections.emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext context) {
        return new NewBusinessUnitUserAction(context, node);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS;
    }

    /**
     * Cut is checked against the merge-and-delete permission, the same one that delete uses below.
     */
    @Override
    protected Permission getCutActionPermission() {
        return SummaPermissions.LegalEntityPermissions.MERGE_AND_DELETE_PROFIT_CENTERS;
    }

    @Override
    protected Permission getDeleteActionPermission() {
        return SummaPermissions.LegalEntityPermissions.MERGE_AND_DELETE_PROFIT_CENTERS;
    }

    @NotNull
    @Override
    protected List<UserAction> createCustomUserActions(TreeDataNodeSelection selection, LNTreeTableContext context, UIContext uiContext) {
        List<BusinessUnitTreeDataNode> cs = getSelectedBusinessUnits(selection);
        if (cs.size() > 1) {
            UserAction mergeUserAction = new MergeProfitCentersUserAction(uiContext, true, cs);
            // Permission is applied through setAccessPermitted rather than setEnabled, and the
            // action is returned either way.
            mergeUserAction.setAccessPermitted(com.calnolio.permission.SecurityManager.current()
                    .hasPermission(SummaPermissions.LegalEntityPermissions.MERGE_AND_DELETE_PROFIT_CENTERS));
            return Collections.singletonList(mergeUserAction);
        }
        return Collections.emptyList();

    }

    /**
     * Keeps only the BusinessUnitTreeDataNode entries of the selection, in selection order, and
     * drops any other node types.
     */
    private List<BusinessUnitTreeDataNode> getSelectedBusinessUnits(TreeDataNodeSelection selection) {
        List<BusinessUnitTreeDataNode> cs = new ArrayList<BusinessUnitTreeDataNode>();
        for (TreeDataNode selNode : selection.getSelectedNodes()) {
            if (selNode instanceof BusinessUnitTreeDataNode) {
                cs.add((BusinessUnitTreeDataNode) selNode);
            }
        }
        return cs;
    }
}
