/*
 * Sets up the context menu for accounting-area folder nodes by overriding the popup-type hooks of
 * its base class. Folders always allow new, copy, hyperlink copy and sorting. The top folder,
 * which has no parent, cannot be renamed, deleted or cut. The child types in the New submenu are
 * worked out on each call from the current license and from the number of accounting areas already
 * in the dimension model.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes;

import com.calnolio.lisa.license.License;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.NewAccountingAreaFolderUserAction;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public final class AccountingAreaFolderPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    public AccountingAreaFolderPopupType() {
        super(AccountingAreaElementMetaData.ACCOUNTING_AREA_FOLDER);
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

    /**
     * Only the top node, whose parent is null, is refused, so every nested folder can be renamed.
     * The same parent check guards delete and cut below.
     */
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
        return !isRootNode(node);
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
        return !isRootNode(node);
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
        return !isRootNode(node);
    }

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    /**
     * Builds the New submenu from three separate checks. Any subset of the three element types can
     * come out, including an empty list.
     */
    @Override
    protected List<AccountingAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
        License license = getAccessBridge().getLicense();
        List<AccountingAreaElementMetaData> ret = new ArrayList<AccountingAreaElementMetaData>();
        // The comparison uses <=. With a license maximum of 3 and 3 existing areas, the plain
        // accounting-area entry is still offered. With 4 existing areas it is left out.
        if (DimensionAccess.getInstance().getAccountingAreaDataModel().getAccountingAreaCount() <=
            license.getMaxAccountingAreas())
        {
           ret.add(AccountingAreaElementMetaData.ACCOUNTING_AREA);
        }
        // Consolidation accounting areas depend only on the license feature flag, not on the area
        // count.
        if (license.isFIConsolidation_1_Enabled()) {
            ret.add(AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA);
        }
        // Sub-folders are offered only when the license allows more than one accounting area, so a
        // maximum of 1 removes the folder entry.
        if (license.getMaxAccountingAreas() > 1) {
            ret.add(AccountingAreaElementMetaData.ACCOUNTING_AREA_FOLDER);
        }
        return ret;
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext context) {
        return new NewAccountingAreaFolderUserAction(context, node);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS;
    }

    /**
     * A node with no parent counts as the root of the accounting-area tree.
     */
    private boolean isRootNode(ConsolidatableElementTreeDataNode node) {
        return node.getParent() == null;
    }

    /**
     * Fetches the singleton bridge inside AccessController.doPrivileged, so the lookup runs with
     * this class's own permissions rather than those of every caller on the stack. It is called
     * anew each time the New submenu is built.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
                @Override
                public SarahAccessBridge run() {
                    return SarahAccessBridge.getInstance();
                }
            });
    }

}
