/*
 * Creates a consolidation group under the selected tree node, with access set from the
 * create-and-modify permission. When run, it checks whether the parent is itself an organisation
 * group. If not, the dialog supplies the general ledger and display currency; if so, both are
 * derived from the parent group. Name, attributes, currency and ledger are then stored as dialog
 * values, and the servlet call reads them back by key. A name clash triggers a yes/no prompt and a
 * recursive retry that either overwrites or reopens the dialog.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.organisationelement.NewConsolidationGroupDialogCreator;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

public final class NewConsolidationGroupUserAction extends AbstractDefaultNewConsolidatableHierarchyUserAction {

    /**
     * Same node passed to the super constructor, kept so doExecute can test its delegate class
     * and, when it is a group, cast it to read the group's currency and model IDs.
     */
    private final TreeDataNode parentNode;

    public NewConsolidationGroupUserAction(UIContext context, TreeDataNode treeNode) {
        super(context,
                (Data) OrganisationElementMetaData.ORGANISATION_GROUP.getLabelName(),
                OrganisationElementMetaData.ORGANISATION_GROUP.getLabelSymbol(),
                treeNode,
                (Data) OrganisationElementMetaData.ORGANISATION_GROUP.getLabelName());
        this.parentNode = treeNode;

        // Access is set once here, from the current security manager's create-and-modify
        // permission for the consolidation hierarchy.
        this.setAccessPermitted(com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY));
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void doExecute(boolean showDialog, boolean overwrite) {
        boolean newGroup;
        try {
            // newGroup is true whenever the parent's delegate class is not the persistent
            // organisation group class, for example a folder; the flag also tells the dialog
            // creator whether to ask for ledger and currency.
            newGroup = !this.parentNode.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup");
        } catch (ServerAccessException e) {
            // wrapAccessException returns its argument unchanged, so this rethrows the original
            // exception.
            throw wrapAccessException(e);
        }
        if (showDialog) {
            ResultMap result = NewConsolidationGroupDialogCreator.showDialog(this, this.getUIContext(), newGroup);
            try {
                // A cancelled dialog ends the action before any value is stored or the server is
                // called.
                if (result.wasDialogCanceled()) {
                    return;
                }
            } catch (ServerAccessException e) {
                throw wrapAccessException(e);
            }
            // For a new top-level group, the dialog's result keys equal the names returned by the
            // two key getters, so ledger and currency pass straight through.
            if (newGroup) {
                DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode;
                WorkspaceElementTreeDataNode generalLedger = (WorkspaceElementTreeDataNode)result.get("generalLedger");
                displayCurrencyTreeDataNode = (DisplayCurrencyTreeDataNode)result.get("displayCurrency");
                this.setDialogKeyAndValue(getGeneralLedgerKey(), generalLedger);
                this.setDialogKeyAndValue(getDisplayCurrencyKey(), displayCurrencyTreeDataNode);
            } else {
                // inside an existing group, currency and ledger are taken from the parent group
                DisplayCurrencyTreeDataNode dct = CurrencyClientUtil.findDisplayCurrency(
                        CurrencyClientUtil.findTransactionCurrency(((OrganisationGroupTreeDataNode) (Object) this.parentNode)
                                .getDefaultTransactionCurrencyOID()).getDisplayCurrencyOID());
                WorkspaceElementTreeDataNode fpm = StatisticsUtil.getFinancialPositionModelNode(((OrganisationGroupTreeDataNode) (Object) this.parentNode)
                        .getFinancialPositionModelOID());
                // dct comes from a two-step lookup: the parent's default transaction currency OID
                // resolves a transaction currency, whose display currency OID resolves the node.
                // The parent's financial position model is stored under the general ledger key.
                this.setDialogKeyAndValue(this.getGeneralLedgerKey(), fpm);
                this.setDialogKeyAndValue(this.getDisplayCurrencyKey(), dct);
            }
            // Name and attributes are stored in both branches. With showDialog false nothing is
            // stored, so all four keys must still hold values from an earlier run.
            this.setDialogKeyAndValue(this.getConsolidatableNameKey(), result.get("newElementName"));
            this.setDialogKeyAndValue(this.getConsolidatableAttributesKey(), result.get("attributeValueMap"));
        }
        try {
            getServletRunnable(overwrite).run();
        } catch (ServerAccessException e) {
            // Only the NameAlreadyInUse error code leads to the overwrite prompt; any other server
            // error is shown to the user, and the action ends.
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                // Answering yes gives doExecute(false, true), which reruns without a dialog but
                // with overwrite. Answering no with showDialog true gives doExecute(true, false),
                // which reopens the dialog. The recursion repeats for as long as the name clash
                // persists.
                boolean doOverwrite = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e));
                // on overwrite retry with the same values, otherwise let the user edit them again
                doExecute(!doOverwrite && showDialog , doOverwrite);
            } else {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    @Override
    protected boolean isForceNameApplicable() {
        return true;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected ServerAccessRunnable getServletRunnable(boolean overwrite) {
        // Sends the parent OID, name, overwrite flag, attributes and the object IDs of the stored
        // display currency and ledger nodes. The ledger slot may hold the parent's financial
        // position model instead of a dialog choice.
        return () -> ServletAccess.get(OrganisationElementManagerServlet.class)
                .createConsolidationGroup(
                        this.getParent().getObjectID(),
                        (NameData) this.getDialogValueFor(this.getConsolidatableNameKey()),
                        overwrite,
                        (Map) this.getDialogValueFor(this.getConsolidatableAttributesKey()),
                        ((IdentifiableView) this.getDialogValueFor(this.getDisplayCurrencyKey())).getObjectID(),
                        ((IdentifiableView) this.getDialogValueFor(this.getGeneralLedgerKey())).getObjectID()
                );
    }
    
    /**
     * Public, unlike the ledger key getter; the same string is the dialog result key read in
     * doExecute.
     */
    public String getDisplayCurrencyKey() {
    	return "displayCurrency";
    }

    private String getGeneralLedgerKey() {
        return "generalLedger";
    }

    /**
     * Returns its argument unchanged, so each caller rethrows the original exception.
     */
    private static ServerAccessException wrapAccessException(ServerAccessException e) {
        return e;
    }
}
