/*
 * Builds a single tree model of the legal consolidation workspace. The root node is the manager's
 * own view renamed to the workspace name, and each child element is expanded recursively, with
 * folders contributing their children. modelChanged maps edit, insert, remove and sort events onto
 * the matching node. That node is addressed by the object IDs of the parent chain from the top
 * down, plus a child index. Updates are triggered by the LegalConsolidationElement class key and
 * by six fixed keys taken from the consolidation config classes.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortFolderChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractTreeMADMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationElement;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig;
import com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class LegalConsolidationTreeDataModelGeneratorImpl extends AbstractTreeMADMG<TreeDataModel>
        implements LegalConsolidationTreeDataModelGenerator {


    public void modelChanged(ModelEvent event) {

        if (event instanceof IdentifiableEditEvent) {
            IdentifiableEditEvent ev = (IdentifiableEditEvent) event;
            // Edits to anything other than a consolidation element are ignored. The new node comes
            // from createTreeDataNode alone, not from buildElementNode, so it holds no child nodes
            // of its own.
            if (ev.getIdentifiable() instanceof LegalConsolidationElement) {
                LegalConsolidationElement e = (LegalConsolidationElement) ev.getIdentifiable();
                changeChild(elementPathIDs(e.getParent()), ev.getListIndex(), e.createTreeDataNode(),
                        event.getEventCallback());
            }
        } else if (event instanceof IdentifiableInsertEvent) {
            IdentifiableInsertEvent ev = (IdentifiableInsertEvent) event;
            // A parent created in the same access (e.g. a pasted copy) arrives with its subtree.
            if (ev.getInsertedChild() instanceof LegalConsolidationElement && !ev.isParentNewCreated()) {
                LegalConsolidationElement child = (LegalConsolidationElement) ev.getInsertedChild();
                // buildElementNode also expands any children the inserted folder already holds.
                insertChild(elementPathIDs((FolderElement) ev.getParent()), ev.getInsertedChildIndex(),
                        buildElementNode(child), event.getEventCallback());
            }
        } else if (event instanceof IdentifiableRemoveEvent) {
            IdentifiableRemoveEvent ev = (IdentifiableRemoveEvent) event;
            // The parent is cast to LegalConsolidationElement, so a removal from a parent of any
            // other type throws ClassCastException.
            removeChild(elementPathIDs((LegalConsolidationElement) ev.getParent()), ev.getRemovedChildIndex(),
                    event.getEventCallback());
        } else if (event instanceof SortFolderChildrenEvent) {
            SortFolderChildrenEvent ev = (SortFolderChildrenEvent) event;
            // The event's complete new child list is passed on together with the parent's path.
            sortChildren(elementPathIDs(ev.getParent()), ev.getNewChildren(),
                    event.getEventCallback());
        } else {
            // Any other event type throws instead of being skipped.
            throw new ClassCastException(event.getClass().getName());
        }
    }

    @Override
    protected NotificationKey[] getNotificationKeys() {
        // One class key covers element changes; the other six are static keys taken from the
        // config classes.
        return new NotificationKey[] {
                new ClassNotificationKey(LegalConsolidationElement.class.getName()),
                PartnerAccountConsolidationConfig.LIABILITIES_CONSOLIDATION_NOTIFICATION_KEY,
                PartnerAccountConsolidationConfig.PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY,
                AccountConsolidationConfig.LIABILITIES_CONSOLIDATION_NOTIFICATION_KEY,
                AccountConsolidationConfig.PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY,
                InterCompanyConsolidationConfig.PROFIT_LOSS_CONSOLIDATION_NOTIFICATION_KEY,
                ICProfitEliminationInStocksConfig.IC_PROFIT_ELIMINATION_IN_STOCKS_NOTIFICATION_KEY };
    }

    @Override
    protected TreeDataModel createTreeDataModel() {
        LegalConsolidationManager mgr = SummaRoot.current().getLegalConsolidationManager();

        // The manager's own view serves as the root, and only its name is replaced, with the
        // workspace name.
        TreeDataNode node = mgr.createIdentifiableView();
        node.setNameData(mgr.getWorkspaceName());

        // Every top-level child is cast to LegalConsolidationElement, so a child of any other type
        // throws ClassCastException.
        for (FolderElement e : (List<FolderElement>) (List) mgr.getChildren()) {
            node.addChild(buildElementNode((LegalConsolidationElement) e));
        }

        return new TreeDataModel(dataModelGeneratorParameter, node);
    }

    private TreeDataNode buildElementNode(LegalConsolidationElement lce) {
        TreeDataNode node = lce.createTreeDataNode();

        // Only folders recurse; any other element returns its single node.
        if (lce instanceof Folder) {
            for (FolderElement el : (List<FolderElement>) (List) ((Folder) lce).getChildren()) {
                node.addChild(buildElementNode((LegalConsolidationElement) el));
            }
        }
        return node;
    }

    /**
     * Prepends each ID while walking up, so the list runs from the topmost element down to el. For
     * example, element 7 under 4 under 2 gives [2, 4, 7]. A null element gives an empty list.
     */
    private List<Long> elementPathIDs(@Nullable FolderElement el) {
        List<Long> pathIDs = new ArrayList<Long>();

        while (el != null) {
            pathIDs.add(0, el.getObjectID());
            el = el.getParent();
        }

        return pathIDs;
    }
}
