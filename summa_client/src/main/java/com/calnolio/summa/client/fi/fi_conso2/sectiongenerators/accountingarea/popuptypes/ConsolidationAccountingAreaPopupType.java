/*
 * Gives consolidation accounting-area nodes the same popup behaviour as plain accounting areas.
 * All standard actions are allowed, business units, groups and sub-totals can be added once profit
 * centers exist, and sort and paste are checked against the profit-center permission. The
 * differences are the factory used to create the area,
 * createConsolidationAccountingAreaUserAction, and the default business unit action, which is
 * taken from AccountingAreaPopupType's static helper rather than built here.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.NewAccountingAreaUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConsolidationAccountingAreaPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    public ConsolidationAccountingAreaPopupType() {
        super(AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA);
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode node) {
        //new == new BExx and new profit center
        return true;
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

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    /**
     * The node must be an AccountingAreaTreeDataNode, or the cast fails. With profit centers,
     * three child types are offered. Without them none are, and the default business unit action
     * takes their place.
     */
    @Override
    protected List<AccountingAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
        if (((AccountingAreaTreeDataNode) node).hasProfitCenters()) {
            return Arrays.asList(AccountingAreaElementMetaData.BUSINESS_UNIT,
                    AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP,
                    AccountingAreaElementMetaData.BUSINESS_UNIT_SUB_TOTAL);
        } else {
            //no popup if there are no profit centers
            return Collections.emptyList();
        }
    }

    /**
     * Uses the consolidation factory of NewAccountingAreaUserAction, while the plain
     * accounting-area type calls the other factory.
     */
    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext context) {
        return NewAccountingAreaUserAction.createConsolidationAccountingAreaUserAction(context, node);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS;
    }

    /**
     * Sorting and pasting children need the profit-center permission, whereas the workspace above
     * needs the groups permission.
     */
    @Override
    protected Permission getSortedActionPermission() {
        return SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS;
    }

    @Override
    protected Permission getPasteActionPermission() {
        return SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS;
    }

    /**
     * Reuses the helper in AccountingAreaPopupType, so it makes the same booking-state server call
     * and shows the same error on failure. Any change there affects both types.
     */
    @NotNull
    @Override
    protected List<UserAction> createCustomUserActions(TreeDataNodeSelection selection, LNTreeTableContext context, UIContext uiContext) {
        return AccountingAreaPopupType.createDefaultBusinessUnitActions(selection, uiContext);
    }

}
