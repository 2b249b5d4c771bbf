/*
 * Backs the detail panel for a transaction category: loadData reads the category's panel data from
 * TransactionTypeServlet into named model properties, and doCommitChanges writes the edited values
 * back under the lock held for the category's object ID. The node field set by loadData links the
 * steps, so loadData must run before getOIDsToLock or doCommitChanges. The access level comes from
 * the current user's transaction-type permissions. TransactionGroupDPSectionModel also uses the
 * static label helper.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections.models;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Detailpanel-Section Model for TransactionCategory
 *
 */
public class TransactionCategoryDPSectionModel extends AbstractLockDPSectionModel {

    /**
     * Explorer node whose object ID is read, locked and updated; it stays null until loadData has
     * run.
     */
    private TreeDataNode node;

    /** {@inheritDoc} */
    @Override
    public void activate() {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void deactivate() {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void loadData() throws LoadDataException {
        try {
            // Each load takes the node selected at that moment, so a later commit targets whatever
            // node the last load saw.
            node = (TreeDataNode) context.getCurrentExplorerNode();

            // The keys read below must exist in the returned map; a missing attributeValueMap
            // makes the HashMap copy constructor throw NullPointerException.
            Map<String, Object> data = ServletAccess.get(TransactionTypeServlet.class).readPanelData(node.getObjectID());
            set("name", data.get("name"));
            set("attributeValueMap", new HashMap<>((Map<String, Object>) data.get("attributeValueMap")));
            set("additionTransactionType", data.get("additionTransactionType"));
            set("separationTransactionType", data.get("separationTransactionType"));
            set("transactionCategory", data.get("transactionCategory"));
            set("symbolKey", data.get("symbolKey"));
            set("typeLabelKey", data.get("typeLabelKey"));
            set("oidKey", node.getObjectID());

            // Cleared after all set calls so the freshly loaded values are not treated as pending
            // edits.
            propHasChanged().set(false);
        } catch (ServerAccessException e) {
            // The error is shown to the user first and then rethrown wrapped, so the caller still
            // sees the load as failed.
            ServerAccessUIUtil.showErrorMessage(context, e);
            throw new LoadDataException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Modify is checked before show, so a user holding both permissions gets write access, and
        // a user with neither gets no access.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES))
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES))
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        return DPSectionModel.DPSectionMode.NO_ACCESS;
    }

    /** {@inheritDoc} */
    @Override
    protected Set<Long> getOIDsToLock() {
        // Locks only the category itself, one ID taken from the node set by loadData.
        return Collections.singleton(node.getObjectID());
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doCommitChanges() {
        try {
            ServletRequestAbortController abortController = new ServletRequestAbortController(context);
            // Deferred until line 109. It shares abortController with that call so the running
            // request can be aborted.
            ServerAccessRunnable saRunnable = () -> {
                // Sends name, attribute map, symbol and the IDs of the addition and separation
                // types; both of those properties must be non-null IdentifiableView values or the
                // call fails before reaching the server.
                ServletAccess.get(TransactionTypeServlet.class, getLock(), true, abortController).
                        updateTransactionCategory(
                                node.getObjectID(),
                                (NameData) get("name"),
                                (Map) get("attributeValueMap"),
                                ((IdentifiableView) get("additionTransactionType")).getObjectID(),
                                ((IdentifiableView) get("separationTransactionType")).getObjectID(),
                                (Symbol) get("symbolKey")
                        );
            };
            // The note says that changes to transaction types only show fully for all postings
            // after the next database reorganisation.
            MediaDocument note = MediaDocument.fromData(UIText.DE("Bitte beachten Sie, dass die Änderungen an den Bewegungsarten erst nach der nächsten Reorganisation der Datenbank vollständig für alle Buchungen angezeigt werden!"), false);
            DefaultMediaDocumentSourceHyperlinkHandler handler = new DefaultMediaDocumentSourceHyperlinkHandler();
            // The note dialog appears before the update is sent, so the user sees it even if the
            // update later fails.
            MediaDocumentDialogCreator.showDialog(context.getXWindow(), context, UIText.DE("Hinweis zu geänderten Bewegungsarten"), note, handler, 600, 100, true);
            // Runs saRunnable while showing status updates, passing the same abortController; a
            // ServerAccessException from here is reported and makes the commit return false.
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(context, saRunnable, UIText.DE("Neuberechnung der Bilanzplanung..."), "KEY_TransactionTypeForBalancePlanning", abortController);
            return true;
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return false;
        }
    }

    @NotNull
    public static UIText getTransactionCategoryType(IdentifiableView result) {
        // Only object ID 1510 gets the standard-category label; for example ID 1511 or any other
        // ID gets the user-defined category label.
        return result.getObjectID() == 1510 ? UIText.DE("Standardbewegungsartenkategorie") : UIText.DE("Benutzerdefinierte Bewegungsartenkategorie");
    }
}
