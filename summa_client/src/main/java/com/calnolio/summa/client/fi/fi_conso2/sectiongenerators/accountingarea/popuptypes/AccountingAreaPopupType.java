/*
 * Supplies the popup behaviour for plain accounting-area nodes, which allow every standard action.
 * Once the area has profit centers, the New submenu offers business units, groups and sub-totals.
 * Creating the area itself goes through the accounting-area factory of
 * NewAccountingAreaUserAction. While the area has no profit centers, a custom action that creates
 * a default business unit is offered instead, and it needs booking state fetched from the server
 * first. The static helper that builds this action is package-visible and shared with the
 * consolidation accounting-area popup type.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.CreateDefaultBusinessUnitUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea.NewAccountingAreaUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BookingStateHolder;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AccountingAreaPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<AccountingAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    public AccountingAreaPopupType() {
        super(AccountingAreaElementMetaData.ACCOUNTING_AREA);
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
     * The node must be an AccountingAreaTreeDataNode, or the cast throws ClassCastException. The
     * child types appear only for areas that already have profit centers. The default business
     * unit action below needs the opposite condition, so the two never appear together.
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

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext context) {
        return NewAccountingAreaUserAction.createAccountingAreaUserAction(context, node);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS;
    }

    /**
     * Sorting and pasting are checked against the profit-center permission, not against the
     * workspace permission returned above.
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
     * Delegates to the shared static helper, so this type and the consolidation accounting-area
     * type build the same custom action.
     */
    @NotNull
    @Override
    protected List<UserAction> createCustomUserActions(TreeDataNodeSelection selection, LNTreeTableContext context, UIContext uiContext) {
        return createDefaultBusinessUnitActions(selection, uiContext);
    }

    /**
     * Returns at most one action, and the selection's current node must be an
     * AccountingAreaTreeDataNode. It returns an empty list when the area already has profit
     * centers or when the server call for its booking state fails.
     */
    static List<UserAction> createDefaultBusinessUnitActions(TreeDataNodeSelection selection, UIContext context) {
        AccountingAreaTreeDataNode accArea = (AccountingAreaTreeDataNode) selection.getCurrentNode();
        if (!accArea.hasProfitCenters()) {
            // Makes a server round-trip each time the custom actions are built. A null result
            // means the error has already been shown to the user.
            BookingStateHolder stateHolder = fetchBookingStateHolder(accArea, context);

            if (stateHolder != null) {
                // The action is still returned when the user lacks the profit-center permission or
                // new actions are disabled for the selection. In that case it is only shown
                // disabled.
                UserAction action = new CreateDefaultBusinessUnitUserAction(accArea, stateHolder, context);
                // enable/disable action
                action.setEnabled(com.calnolio.permission.SecurityManager.current()
                        .hasPermission(SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS)
                        && selection.isNewActionEnabled());
                return Collections.singletonList(action);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Asks AccountingAreaServlet for the booking information of the area, using its object ID. A
     * ServerAccessException is reported through the UI context and turned into null, so callers
     * must check for null. Other exceptions pass through unchanged.
     */
    private static BookingStateHolder fetchBookingStateHolder(AccountingAreaTreeDataNode accArea, UIContext context) {
        try {
            return ((AccountingAreaServlet) ServletAccess.get(AccountingAreaServlet.class))
                    .createBookingInfoHolderFor(accArea.getObjectID());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return null;
        }
    }
}
