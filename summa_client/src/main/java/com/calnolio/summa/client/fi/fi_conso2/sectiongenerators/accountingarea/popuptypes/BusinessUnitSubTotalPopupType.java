/*
 * Configures the popup for business-unit sub-total nodes. Copy, hyperlink copy, rename, delete and
 * cut are always allowed, the New submenu has no child types, and creating a sub-total is handed
 * to NewBusinessUnitSubTotalUserAction. Unlike a business unit, its workspace permission is the
 * groups permission. New-actionability and sorting are not overridden here, so both follow the
 * base class.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.NewBusinessUnitSubTotalUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public final class BusinessUnitSubTotalPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    public BusinessUnitSubTotalPopupType() {
        super(AccountingAreaElementMetaData.BUSINESS_UNIT_SUB_TOTAL);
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
     * No child element types can be created beneath a sub-total.
     */
    @Override
    protected List<AccountingAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
        return Collections.emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext context) {
        return new NewBusinessUnitSubTotalUserAction(context, node);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS;
    }

}
