/*
 * Implements the transaction type API on top of AbstractActorAccess by routing calls through read
 * or write access, each identified by a string key. Tree state and edits live in a
 * TransactionTypeHandler, whose deferred work runs through runInActor, and setRoot hands the root
 * node to that handler's init. Calls into the handler are wrapped by runChecked, which turns its
 * checked exceptions into bad-request failures. Model events arrive in modelChanged, where locale
 * changes reset the tree and all other events are delegated to the handler. The notification keys
 * combine the handler's keys with the locale change key.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.transaction_type.TransactionType;
import com.calnolio.fi_api.transaction_type.TransactionTypeApi;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategory;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroup;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroupRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.TransactionTypeFacade;

import java.util.concurrent.Callable;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeAccess extends AbstractActorAccess<NamedRef> implements TransactionTypeApi {
    /**
     * Owns the tree state; it is created with this::runInActor, so its deferred work runs through
     * this access's runInActor.
     */
    private final TransactionTypeHandler handler;

    public TransactionTypeAccess(@NotNull final String sessionId, @NotNull final Actor actor) {
        super(AccessRegistry.Type.TRANSACTION_TYPE, sessionId, actor);
        handler = new TransactionTypeHandler(sessionId, this::runInActor);
    }

    public void setRoot(final WNode<NamedRef> root) {
        handler.init(root);
    }

    /**
     * Reads root's sortable children by oid. Handler exceptions are rethrown as an
     * ActorRuntimeException with a bad-request failure.
     */
    @Override
    public Promise<IList<? extends NamedRef>> getSortableChildren(final NamedRef root) {
        return executeReadAccess(
                "actor/fi/transactionTypeApi/getSortableChildren",
                () -> runChecked(() -> handler.getChildrenListToSort(root.oid()))
        );
    }

    @Override
    public Promise<Void> orderChildren(final NamedRef root, final IIntList order) {
        // The Callable cast selects the value-returning overload of executeWriteAccess. The body
        // returns null because only completion matters.
        return executeWriteAccess(
                "actor/fi/transactionTypeApi/oderChildren",
                (Callable<Void>) () -> runChecked(() -> {
                    handler.orderChildren(root, order);
                    return null;
                })
        );
    }

    /**
     * Renames the element by oid inside a write access. An IllegalUserActionException or
     * IdentifiableNotFoundException from the handler reaches the caller as a bad-request failure.
     */
    @Override
    public Promise<Void> changeName(@NotNull Ref element, @NotNull String name) {
        return executeWriteAccess(
                "actor/fi/transactionTypeApi/changeName",
                (Callable<Void>) () -> runChecked(() -> {
                    handler.changeName(element.oid, name);
                    return null;
                })
        );
    }

    @Override
    @NotNull
    public ObservePromise<RTree<NamedRef>> transactionTypeTree() {
        return ObservePromise.of(handler.tree());
    }

    /**
     * Both newTransactionType overloads share one access key and differ only in the parent ref
     * type passed to the handler.
     */
    @Override
    public Promise<TransactionTypeRef> newTransactionType(final TransactionTypeGroupRef parent, final String name) {
        return executeWriteAccess(
                "actor/fi/transactionTypeApi/newTransactionType",
                (Callable<TransactionTypeRef>) () -> runChecked(() -> handler.newTransactionType(parent, name))
        );
    }

    @Override
    public Promise<TransactionTypeRef> newTransactionType(final TransactionTypeCategoryRef parent, final String name) {
        return executeWriteAccess(
                "actor/fi/transactionTypeApi/newTransactionType",
                (Callable<TransactionTypeRef>) () -> runChecked(() -> handler.newTransactionType(parent, name))
        );
    }

    @Override
    public Promise<TransactionTypeCategoryRef> newTransactionTypeCategory(String name, int numberGroup) {
        return executeWriteAccess(
                "actor/fi/transactionTypeApi/newTransactionTypeCategory",
                (Callable<TransactionTypeCategoryRef>) () -> runChecked(() -> handler.newTransactionTypeCategory(name, numberGroup))
        );
    }

    /**
     * Deletes go through deleteIdentifiable as a DatabaseAccess.Executable instead of through the
     * handler, so runChecked does not wrap them.
     */
    @Override
    public Promise<Void> deleteTransactionType(final TransactionTypeRef element) {
        return executeWriteAccess(
                "actor/fi/transactionTypeApi/deleteTransactionType",
                (DatabaseAccess.Executable) () -> deleteIdentifiable(element)
        );
    }

    @Override
    public Promise<Void> deleteTransactionTypeCategory(TransactionTypeCategoryRef element) {
        return executeWriteAccess(
                "actor/fi/transactionTypeApi/deleteTransactionTypeCategory",
                (DatabaseAccess.Executable) () -> deleteIdentifiable(element)
        );
    }

    /**
     * Lookups read through TransactionTypeFacade rather than the handler and are not wrapped by
     * runChecked.
     */
    @Override
    public Promise<TransactionType> lookupTransactionType(final TransactionTypeRef element) {
        return executeReadAccess(
                "actor/fi/transactionTypeApi/lookupTransactionType",
                () -> TransactionTypeFacade.lookupTransactionType(element)
        );
    }

    @Override
    public Promise<TransactionTypeGroup> lookupTransactionTypeGroup(TransactionTypeGroupRef element) {
        return executeReadAccess(
                "actor/fi/transactionTypeApi/lookupTransactionTypeGroup",
                () -> TransactionTypeFacade.lookupTransactionTypeGroup(element)
        );
    }

    @Override
    public Promise<TransactionTypeCategory> lookupTransactionTypeCategory(
            @NotNull final TransactionTypeCategoryRef element
    ) {
        return executeReadAccess(
                "actor/fi/transactionTypeApi/lookupTransactionTypeCategory",
                () -> TransactionTypeFacade.lookupTransactionTypeCategory(element)
        );
    }

    /**
     * The three consolidation and currency maps are read through facade method references, each
     * keyed by transaction type group ref.
     */
    @Override
    public Promise<IMap<TransactionTypeGroupRef, TransactionTypeRef>> consolidationScopeAdditionTransactionTypes() {
        return executeReadAccess(
                "actor/fi/transactionTypeApi/consolidationScopeAdditionTransactionTypes",
                TransactionTypeFacade::getConsolidationScopeAdditionTransactionTypes
        );
    }

    @Override
    public Promise<IMap<TransactionTypeGroupRef, TransactionTypeRef>> consolidationScopeDisposalTransactionTypes() {
        return executeReadAccess(
                "actor/fi/transactionTypeApi/consolidationScopeDisposalTransactionTypes",
                TransactionTypeFacade::getConsolidationScopeDisposalTransactionTypes
        );
    }

    @Override
    public Promise<IMap<TransactionTypeGroupRef, TransactionTypeRef>> currencyTranslationTransactionTypes() {
        return executeReadAccess(
                "actor/fi/transactionTypeApi/currencyTranslationTransactionTypes",
                TransactionTypeFacade::getCurrencyTranslationTransactionTypes
        );
    }

    /**
     * A locale change event resets the whole tree, but only when it is relevant for the current
     * user. Every other event goes to the handler.
     */
    public void modelChanged(@NotNull ModelEvent event) {
        if(isModelLocaleChangeEvent(event)) {
            if(!isRelevantForCurrentUser(event)) {
                return;
            }
            handler.resetTransactionTypeTree();
        } else {
            handler.modelChanged(event);
        }
    }

    @NotNull
    @Override
    public NamedRef convert(@NotNull Identifiable identifiable) {
        return TransactionTypeConverter.convertIdentifiableToNamedRef(identifiable);
    }

    @Override
    @NotNull
    protected IList<NotificationKey> getNotificationKeys(){
        return IListBuilder.<NotificationKey>of()
                .injectAll(handler.getNotificationKeys())
                .inject(MODEL_LOCALE_CHANGE_NOTIFICATION_KEY)
                .build();
    }

    /**
     * Declares exactly the two checked exceptions that runChecked converts, so handler calls that
     * throw them can be passed as lambdas.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws IllegalUserActionException, IdentifiableNotFoundException;
    }

    /**
     * Runs the supplier and rethrows either checked exception as an ActorRuntimeException carrying
     * a bad-request failure with the original message. Unchecked exceptions pass through
     * unchanged.
     */
    private <T> T runChecked(final ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (IllegalUserActionException | IdentifiableNotFoundException e) {
            throw new ActorRuntimeException(Failure.badRequest(e.getMessage()));
        }
    }
}
