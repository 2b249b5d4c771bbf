/*
 * Holds two in-memory NamedRef trees, one for transaction currencies and one for reporting
 * currencies, and answers currency reads and creation for the actor layer. The trees are replaced
 * whole through the reset methods, and onModelEvent then keeps them in step with database insert,
 * remove, edit and sort events, routed by the type of the parent or the edited object. Tree
 * changes run inside Runnables handed to actorAccess, the Consumer<Runnable> from the base class.
 * Looking up database objects and converting them happens before that hand-off. Reads turn a ref
 * into an oid through CurrencyConverter.toOid, fetch the identifiable and convert it back.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WBranch;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.collection.tree.WTree;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.currency.ReportingCurrency;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrency;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor._internal.AbstractDataModelHandler;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.function.Consumer;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;

final class CurrencyTreeHandler extends AbstractDataModelHandler {

    /**
     * Both trees start empty and are filled by the reset methods. This class changes them inside
     * runnables given to actorAccess.
     */
    private final WTree<NamedRef> transactionCurrencyTree;
    private final WTree<NamedRef> reportingCurrencyTree;

    CurrencyTreeHandler(final Consumer<Runnable> actorAccess) {
        super(actorAccess);
        this.transactionCurrencyTree = WTree.of();
        this.reportingCurrencyTree = WTree.of();
    }

    /**
     * Base-class hooks that delegate to CurrencyConverter, so tree contents built here match the
     * converter's NamedRef rules.
     */
    @Override
    protected NamedRef convertIdentifiable(final Identifiable identifiable) {
        return CurrencyConverter.convertIdentifiableToNamedRef(identifiable);
    }

    @Override
    protected NamedRef convertTreeDataNode(final TreeDataNode treeDataNode) {
        return CurrencyConverter.convertToNamedRef(treeDataNode);
    }

    /**
     * Returns the live tree itself, typed as a read-only RTree and not copied, so later resets and
     * events change what callers hold.
     */
    RTree<NamedRef> getTransactionCurrencyTree() {
        return this.transactionCurrencyTree;
    }

    RTree<NamedRef> getReportingCurrencyTree() {
        return this.reportingCurrencyTree;
    }

    /**
     * The permission check comes first, so a caller without CONFIGURE_CURRENCIES gets an
     * ActorRuntimeException before anything is created. The returned ref is built directly from
     * the new object's id.
     */
    TransactionCurrencyRef createTransactionCurrency2(final String name, int decimal_digits) {
        checkConfigurePermission();
        return TransactionCurrencyRef.of(
                SummaRoot.current().getCurrencyFacade().createTransactionCurrency(
                        decimal_digits,
                        null,
                        Name.valueOf(name),
                        true
                ).getObjectID()
        );
    }

    /**
     * toOid already throws IllegalArgumentException for reserved refs other than the two
     * transaction queries. The lookup throws a runtime exception when nothing is found, and an
     * object of another type fails the instanceof check. The query refs come back as QUERY_ALL or
     * QUERY_DEFAULT through convert.
     */
    TransactionCurrency getTransactionCurrency(final TransactionCurrencyRef ref) {
        final Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(CurrencyConverter.toOid(ref));
        if(identifiable instanceof com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency) {
            return CurrencyConverter.convert((com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency) identifiable);
        }
        throw new IllegalArgumentException("Wrong type for: " + ref);
    }

    ReportingCurrency getReportingCurrency(final ReportingCurrencyRef ref) {
        // QUERY_ALL is returned as is, before toOid and the database lookup run.
        if(ref.equals(ReportingCurrency.QUERY_ALL.ref())) {
            return ReportingCurrency.QUERY_ALL;
        }
        final Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(CurrencyConverter.toOid(ref));
        if(identifiable instanceof DisplayCurrency) {
            return CurrencyConverter.convert((DisplayCurrency) identifiable);
        }
        throw new IllegalArgumentException("Wrong type for: " + ref);
    }

    /**
     * Converts each currency the facade iterator yields, in iteration order, so records with oid
     * 1355 or 1356 appear as the query constants. The three false flags are passed through
     * unchanged.
     */
    public IList<TransactionCurrency> transactionCurrencyList() {
        final IListBuilder<TransactionCurrency> currencyListBuilder = IListBuilder.of();
        final Iterator<com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency> it = SummaRoot.current().getCurrencyFacade().getTransactionCurrencyIterator(false, false, false);
        while (it.hasNext()) {
            currencyListBuilder.inject(CurrencyConverter.convert(it.next()));
        }
        return currencyListBuilder.build();
    }

    /**
     * Replaces the whole tree. The change is handed to actorAccess instead of being applied
     * directly on the calling thread.
     */
    void resetTransactionCurrencyTree(final WNode<NamedRef> treeDataNode) {
        actorAccess.accept(() -> this.transactionCurrencyTree.reset(treeDataNode));
    }

    void resetReportingCurrencyTree(final WNode<NamedRef> treeDataNode) {
        actorAccess.accept(() -> this.reportingCurrencyTree.reset(treeDataNode));
    }

    /**
     * Insert, remove and sort events are routed by their parent's folder type, while edit events
     * are routed by the type of the edited object. Events under any other parent, and event types
     * not listed, are ignored. For example, a remove under a DisplayCurrencyFolder touches only
     * the reporting tree.
     */
    void onModelEvent(final ModelEvent modelEvent) {
        if (modelEvent instanceof IdentifiableInsertEvent) {
            final IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) modelEvent;
            final Identifiable parent = insertEvent.getParent();
            if (parent instanceof TransactionCurrencyFolder) {
                insertTransactionCurrencyNode(insertEvent, parent);
            } else if (parent instanceof DisplayCurrencyFolder) {
                insertReportingCurrencyNode(insertEvent, parent);
            }
        } else if (modelEvent instanceof IdentifiableRemoveEvent) {
            final IdentifiableRemoveEvent removeEvent = (IdentifiableRemoveEvent) modelEvent;
            if (removeEvent.getParent() instanceof TransactionCurrencyFolder) {
                applyRemoveEvent(removeEvent, transactionCurrencyTree);
            } else if (removeEvent.getParent() instanceof DisplayCurrencyFolder) {
                applyRemoveEvent(removeEvent, reportingCurrencyTree);
            }
        } else if (modelEvent instanceof IdentifiableEditEvent) {
            final IdentifiableEditEvent editEvent = (IdentifiableEditEvent) modelEvent;
            final Identifiable identifiable = editEvent.getIdentifiable();
            if (identifiable instanceof com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency ||
                    identifiable instanceof TransactionCurrencyFolder) {
                applyEditEvent(editEvent, transactionCurrencyTree);
            } else if (identifiable instanceof DisplayCurrency || identifiable instanceof DisplayCurrencyFolder) {
                applyEditEvent(editEvent, reportingCurrencyTree);
            }
        } else if (modelEvent instanceof SortChildrenEvent) {
            final SortChildrenEvent sortEvent = (SortChildrenEvent) modelEvent;
            if (sortEvent.getParent() instanceof TransactionCurrencyFolder) {
                applySortEvent(sortEvent, transactionCurrencyTree);
            } else if (sortEvent.getParent() instanceof DisplayCurrencyFolder) {
                applySortEvent(sortEvent, reportingCurrencyTree);
            }
        }
    }

    /**
     * The parent ref and the new subtree are built before the hand-off. The subtree follows
     * DisplayCurrencyFolder children. The insert happens only if the parent is already in the tree
     * and is otherwise dropped. The model index is used unchanged, with none of the
     * technical-currency adjustment done for transaction currencies.
     */
    private void insertReportingCurrencyNode(final IdentifiableInsertEvent insertEvent, final Identifiable parent) {
        final Identifiable insertedChild = insertEvent.getInsertedChild();
        final int insertionIndex = insertEvent.getInsertedChildIndex();
        final NamedRef parentRef = convertIdentifiable(parent);
        final WBranch<NamedRef> insertedChildBranch = createBranchWithChildHierarchy(
                insertedChild,
                node -> node instanceof DisplayCurrencyFolder,
                node -> ((DisplayCurrencyFolder) node).getChildren()
        );
        actorAccess.accept(() -> {
            if (reportingCurrencyTree.contains(parentRef)) {
                // --> insert
                reportingCurrencyTree
                        .node(parentRef)
                        .asBranch()
                        .children()
                        .injectAt(insertionIndex, insertedChildBranch);
            }
        });
    }

    /**
     * The model index counts technical currencies that the tree leaves out, so each technical
     * sibling before the new child lowers the index by one. For children [A, technical T, B, new]
     * the model index is 3, T is found once, and the tree index is 2, right after A and B.
     */
    private void insertTransactionCurrencyNode(final IdentifiableInsertEvent insertEvent, final Identifiable parent) {
        final TransactionCurrencyFolder parentFolder = (TransactionCurrencyFolder) parent;
        final Identifiable insertedChild = insertEvent.getInsertedChild();
        int insertionIndex = insertEvent.getInsertedChildIndex();
        // technical transaction currencies are not part of the tree, so they do not count for the index
        for (int idx = insertEvent.getInsertedChildIndex() - 1; idx >= 0; idx--) {
            final Identifiable child = parentFolder.getChildren().get(idx);
            // Only PersistentTransactionCurrency children marked technical are subtracted, while
            // folders and other children still count.
            if (child instanceof PersistentTransactionCurrency && ((PersistentTransactionCurrency) child).isTechnicalTransactionCurrency()) {
                insertionIndex--;
            }
        }
        // A final copy is needed because the lambda below cannot capture insertionIndex, which the
        // loop changes.
        final int treeInsertionIndex = insertionIndex;
        final NamedRef parentRef = convertIdentifiable(parentFolder);
        final WBranch<NamedRef> insertedChildBranch = createBranchWithChildHierarchy(
                insertedChild,
                node -> node instanceof TransactionCurrencyFolder,
                node -> ((TransactionCurrencyFolder) node).getChildren()
        );
        actorAccess.accept(() -> {
            if (transactionCurrencyTree.contains(parentRef)) {
                // --> insert
                transactionCurrencyTree
                        .node(parentRef)
                        .asBranch()
                        .children()
                        .injectAt(treeInsertionIndex, insertedChildBranch);
            }
        });
    }

    /**
     * Fails with reason NO_PERMISSION and a localized German message saying the user may not edit
     * objects of the currencies workspace.
     */
    private void checkConfigurePermission() {
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES)) {
            throw new ActorRuntimeException(Failure.ofReason(
                    CustomFailureReason.NO_PERMISSION,
                    DisplayDataFormatContextManager.toDisplayString(
                        UIText.textDE("Sie haben nicht die Berechtigung Objekte für den Arbeitsbereich '%1' zu bearbeiten!")
                                .param("%1", UIName.DE("Währungen"))
                                .build()
                    )
            ));
        }
    }
}
