/*
 * Configures the popup for business-unit group nodes, which allow every standard action (new,
 * copy, hyperlink copy, rename, delete, cut and sort) whatever the node. The New submenu always
 * lists business units, nested groups and sub-totals. In the accounting-area types, by contrast,
 * these depend on existing profit centers. Creating the group itself is handed to
 * NewBusinessUnitGroupUserAction.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.NewBusinessUnitGroupUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public final class BusinessUnitGroupPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    public BusinessUnitGroupPopupType() {
        super(AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP);
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode node) {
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
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
     */
    @Override
    protected List<AccountingAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
        return Arrays.asList(AccountingAreaElementMetaData.BUSINESS_UNIT,
                AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP,
                AccountingAreaElementMetaData.BUSINESS_UNIT_SUB_TOTAL);
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext context) {
        return new NewBusinessUnitGroupUserAction(context, node);
    }

    /**
     * The workspace needs the groups permission, while sorting a group's contents is checked
     * against the profit-center permission below.
     */
    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS;
    }

    @Override
    protected Permission getSortedActionPermission() {
        return SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS;
    }

}
