/*
 * Exposes the category API on an actor by passing each call to one shared CategoryHandler inside a
 * named read or write database access from the base class, and returns the outcome as a promise.
 * Lookups and listings use read accesses. Creating, updating, deleting, ordering and building the
 * account tree use write accesses, and updates also pass the caller's UniqueLock. Paste runs on
 * the request thread pool instead, with the session's security manager and session attached to
 * that thread, and turns database errors into paste results or bad-request failures. Model events
 * either reload the handler at once or are queued to run after the current database access.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.category.Account;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.Category;
import com.calnolio.fi_api.category.CategoryApi;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.category.Item;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.category.UniqueLock;
import com.calnolio.fi_api.category.UsageApi;
import com.calnolio.fi_api.category.container.CategoryShiftConfiguration;
import com.calnolio.fi_api.category.implementation.AccountProperties;
import com.calnolio.fi_api.category.implementation.ItemProperties;
import com.calnolio.fi_api.category.paste.CategoryPasteResult;
import com.calnolio.fi_api.category.paste.PasteErrorCode;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.threading.SarahRequestThreadPool;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ln.base_lang.ErrorCodeOwner;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;

import org.jetbrains.annotations.NotNull;

/**
 * Access implementation for the {@link CategoryApi}. This class acts as wrapper for the {@link CategoryHandler}.
 */
@EnhancedBySuperJava
final public class CategoryAccess extends AbstractActorAccess<NamedRef> implements CategoryApi { //NOPMD

    /**
     * Shared by every API method and by the model event handling, so all of them work on the same
     * handler state.
     */
    @NotNull
    private final CategoryHandler handler;

    public CategoryAccess(@NotNull final String sessionID, @NotNull final Actor actor) {
        super(AccessRegistry.Type.CATEGORY, sessionID, actor);
        // The handler gets the session ID and this access's runInActor method, so it can hand work
        // back to this actor.
        handler = new CategoryHandler(sessionID, this::runInActor);
    }

    @Override
    @NotNull
    public ObservePromise<RTree<NamedRef>> accountTree(@NotNull final LedgerRef ledgerRef) {
        // The ledger's object ID is the key under which the handler keeps one account tree per
        // office.
        final long officeID = ledgerRef.oid;
        // an already available tree is returned directly, otherwise it is built within a write access
        if (handler.hasAccountTree(officeID)) {
            return ObservePromise.of(handler.accountTree(officeID));
        }
        // The office ID is part of the access name, so each ledger's build has its own name, e.g.
        // oid 42 gives "actor/fi/categoryApi/getReadableAccountTree/42". The handler is also given
        // this access itself.
        return ObservePromise.of(this.<RTree<NamedRef>>executeWriteAccess("actor/fi/categoryApi/getReadableAccountTree/" + officeID, () -> handler.loadAccountTree(officeID, this)));
    }

    @Override
    public Promise<IList<CategoryRef>> categories(final LedgerRef officeData) {
        return executeReadAccess("actor/fi/categoryApi/categories", () -> handler.categories(officeData));
    }

    @Override
    public Promise<IList<CategoryRef>> childCategoriesOf(final ItemRef itemRef) {
        return executeReadAccess("actor/fi/cateogry/childCategoriesOf", () -> handler.childCategoriesOf(itemRef));
    }

    @Override
    public Promise<Boolean> isGeneralLedgerCategory(final CategoryRef categoryRef) {
        return executeReadAccess("actor/fi/categoryApi/isGeneralLedgerCategory", () -> handler.isGeneralLedgerCategory(categoryRef));
    }

    @Override
    public Promise<Boolean> isProfitLossCategory(final CategoryRef categoryRef) {
        return executeReadAccess("actor/fi/categoryApi/isProfitLossCategory", () -> handler.isProfitLossCategory(categoryRef));
    }

    @Override
    public Promise<AccountRef> newAccount(final Ref containingFolderOrAnotherAccount, @NotNull final String nameData) {
        return this.executeWriteAccess("actor/fi/categoryApi/newAccount", () -> handler.newAccount(containingFolderOrAnotherAccount, nameData));
    }

    @Override
    public Promise<ItemRef> newItem(final Ref containingFolder, @NotNull final String nameData) {
        return this.executeWriteAccess("actor/fi/categoryApi/newItem", () -> handler.newItem(containingFolder, nameData));
    }

    @Override
    public Promise<Void> updateAccount(final AccountProperties properties, final UniqueLock uniqueLock) {
        // The UniqueLock goes to the base class's write access together with the task; the handler
        // only sees the properties.
        return executeWriteAccess("actor/fi/categoryApi/updateAccount", uniqueLock, () -> handler.updateAccount(properties));
    }

    @Override
    public Promise<Void> updateItem(final ItemProperties properties, final UniqueLock uniqueLock) {
        return executeWriteAccess("actor/fi/categoryApi/updateItem", uniqueLock, () -> handler.updateItem(properties));
    }

    @Override
    public Promise<Category> lookupCategory(final CategoryRef categoryRef) {
        return executeReadAccess("actor/fi/categoryApi/lookupCategory", () -> handler.lookupCategory(categoryRef));
    }

    @Override
    public Promise<Account> lookupAccount(final AccountRef accountRef) {
        // The handler's result for an account ref is cast to Account, so a category of another
        // kind would fail with ClassCastException inside the read access.
        return executeReadAccess("actor/fi/categoryApi/lookupAccount", () -> (Account) handler.lookupCategory(accountRef));
    }

    @Override
    public Promise<Item> lookupItem(final ItemRef itemRef) {
        // The ItemRef is cast to CategoryRef to reach lookupCategory, and the returned category is
        // cast to Item.
        return executeReadAccess("actor/fi/categoryApi/lookupItem", () -> (Item) handler.lookupCategory((CategoryRef) itemRef));
    }

    @Override
    public Promise<IList<CategoryShiftConfiguration>> lookUpCategoryShiftConfigurations(final LedgerRef officeRef) {
        return this.executeReadAccess("actor/fi/categoryApi/lookUpCategoryShiftConfigurations", () -> (handler.lookUpCategoryShiftConfigurations(officeRef)));
    }

    @Override
    public Promise<TransactionTypeCategoryRef> transactionTypeCategoryRefForAccount(final CategoryRef accountRef) {
        return this.executeReadAccess("actor/fi/categoryApi/getTransactionTypeCategoryRefForAccount", () -> (handler.transactionTypeCategoryRefForAccount(accountRef)));
    }

    @Override
    public Promise<Void> deleteCategoryElement(final Ref fiCategoryType) {
        return executeWriteAccess("actor/fi/categoryApi/deleteCategoryElement", () -> handler.deleteCategoryElement(fiCategoryType));
    }

    @Override
    public Promise<IList<IList<? extends NamedRef>>> getSortableChildrenLists(final NamedRef parentRef) {
        return executeReadAccess("actor/fi/categoryApi/getSortableChildrenLists", () -> handler.getSortableChildrenLists(parentRef));
    }

    @Override
    public Promise<Void> orderChildren(@NotNull final NamedRef parentRef, @NotNull final IList<IIntList> orderPerFoldersAndPositions) {
        return executeWriteAccess("actor/fi/categoryApi/orderChildren", () -> handler.orderChildren(parentRef, orderPerFoldersAndPositions));
    }

    /**
     * Unlike the other methods, this returns a pending promise at once and completes it from a
     * pooled thread.
     */
    @Override
    public Promise<CategoryPasteResult> paste(@NotNull final Ref targetLocation, @NotNull final Ref source, @NotNull final PasteType pasteType, @NotNull final ISet<PasteErrorCode> registeredErrorCode) {
        final PendingPromise<CategoryPasteResult> promise = Promise.<CategoryPasteResult>pending().comment(CategoryAccess.class, "paste", "CategoryAccess.java", 195);
        // The session is resolved on the calling thread, so an unknown session ID fails here with
        // NullPointerException before anything is scheduled.
        final LNFCSession session = Objects.requireNonNull((LNFCSession)SessionManager.instance().getSession(this.sessionID));
        SarahRequestThreadPool.getInstance().schedule(() -> {
            try {
                // The session's security manager is attached only when the pooled thread does not
                // already carry a UserSecurityManager.
                if (!(com.calnolio.permission.SecurityManager.current() instanceof UserSecurityManager)) {
                    com.calnolio.permission.SecurityManager.attachSecurityManager(session.getSecurityManager());
                }

                // Registering the session before pasteElement lets the write access on this thread
                // find it; the finally block removes it again so the pooled thread does not keep
                // it for its next task.
                SessionManager.instance().registerCurrentThread(session);
                promise.ok(this.pasteElement(targetLocation, source, pasteType, registeredErrorCode));
            } catch (ActorRuntimeException e) {
                // pasteElement turns database and other exceptions into ActorRuntimeException, so
                // the failure it carries is what the caller's promise receives.
                promise.fail(e.failure());
            } finally {
                SessionManager.instance().deregisterCurrentThread(session);
            }

        });
        return promise;
    }

    @Override
    public UsageApi usageApi() {
        // The usage API comes from the actor registered under FiBasisActorApi.ADDRESS, not from
        // this access.
        final SummaAccessActor summaAccessActor = (SummaAccessActor)StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS);
        assert summaAccessActor != null;
        return summaAccessActor.usageApi();
    }

    /**
     * A locale change event that is not relevant to the current user is dropped. A relevant one
     * reloads the handler immediately. Any other event is queued on the current database access's
     * runner, so handler.modelChanged runs after that access, in the order the events arrived.
     */
    public void modelChanged(@NotNull final ModelEvent modelEvent) {
        if (isModelLocaleChangeEvent(modelEvent)) {
            if (!isRelevantForCurrentUser(modelEvent)) {
                return;
            }
            handler.reload();

        } else {
            // handled after the current database access has finished
            ModelEventPostAccessRunner.current().enqueue(() -> handler.modelChanged(modelEvent));
        }
    }

    @NotNull
    @Override
    public NamedRef convert(@NotNull final Identifiable identifiable) {
        return CategoryElementConverter.convert(identifiable);
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        // The notification keys come from CategoryHandler's static list rather than from this
        // instance.
        return CategoryHandler.notificationKeys();
    }

    /**
     * Runs handler.paste in a write access created for the session's anonymous user ID. A
     * DatabaseAccessException whose target is an ErrorCodeOwner becomes a normal paste result
     * built from its code and message. Any other target, and any other exception, becomes a
     * bad-request failure. The ActorRuntimeException thrown in the first catch is not caught by
     * the second, because sibling catch clauses do not catch each other's exceptions.
     */
    @NotNull
    private CategoryPasteResult pasteElement(@NotNull final Ref targetLocation, @NotNull final Ref source, @NotNull final PasteType pasteType, final ISet<PasteErrorCode> registeredErrorCode) {
        try {
            // The access returns an untyped result, so it is cast to the paste result that
            // handler.paste produced.
            return (CategoryPasteResult) executeDatabaseAccessWithResult(SarahWriteAccess.createSarahWriteAccess(getAnonymousUserIdFromSession(),
                            "actor/fi/categoryApi/paste", () -> handler.paste(targetLocation, source, pasteType, registeredErrorCode))
            );
        } catch (final DatabaseAccessException e) {
            final Throwable target = e.getTargetException();
            if (target instanceof ErrorCodeOwner) {
                return CategoryPasteCommand.ofErrorCodeOwner((ErrorCodeOwner) target, target.getMessage());
            } else {
                throw new ActorRuntimeException(Failure.badRequest(target.getMessage()));
            }
        } catch (final Exception e) {
            throw new ActorRuntimeException(Failure.badRequest(e.getMessage()));
        }
    }

    /**
     * Collects model-change handlings and runs them once the current database access has finished.
     */
    private static final class ModelEventPostAccessRunner extends ScheduledSingleMAPostDatabaseAccessRunner {
        /**
         * The key under which the runner is stored on a database access, so all events within one
         * access share one runner.
         */
        private static final String RUNNER_NAME = "CategoryAccessModelEventHandlerPostDatabaseAccess";

        /**
         * Gets the runner already registered on the current DatabaseAccess or creates and
         * registers one, so it must be called while a database access is current.
         */
        private static ModelEventPostAccessRunner current() {
            ModelEventPostAccessRunner scheduledPostDatabaseAccessRunner = (ModelEventPostAccessRunner) DatabaseAccess.current().getScheduledPostDatabaseAccessRunner(RUNNER_NAME);
            if (scheduledPostDatabaseAccessRunner == null) {
                scheduledPostDatabaseAccessRunner = new ModelEventPostAccessRunner();
                DatabaseAccess.current().addScheduledPostDatabaseAccessRunner(RUNNER_NAME, scheduledPostDatabaseAccessRunner);
            }
            return scheduledPostDatabaseAccessRunner;
        }

        public ModelEventPostAccessRunner() {
            super(RUNNER_NAME, true);
        }

        /**
         * Filled by enqueue while the access runs and read by run afterwards; it belongs to a
         * single access, so it holds only that access's events.
         */
        private List<Runnable> pendingTasks = new ArrayList<>();

        /**
         * Runs all tasks in the order they were enqueued.
         */
        @Override
        public void run() {
            // Tasks run one after another on the calling thread, and a task that throws stops the
            // ones after it.
            for (final Runnable r : pendingTasks) {
                r.run();
            }
        }

        /**
         * Tasks are only appended, so the same event enqueued twice is handled twice.
         */
        private void enqueue(final Runnable event) {
            pendingTasks.add(event);
        }
    }

}
