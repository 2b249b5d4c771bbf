/*
 * Serves the ledger API for one session as an actor. The constructor starts a read access that
 * loads workspace ledgers into a LedgerHandler and keeps the resulting promise. Each ledger query
 * first awaits that promise, so no request reads the handler before loading finishes. List queries
 * map handler results directly, while ledger lookup and transfer accounts run in a fresh read
 * access. Workspace model events go to the handler, and locale changes relevant to the current
 * user schedule a refresh of all ledger caches.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.ledgerapi;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.ledger.Ledger;
import com.calnolio.fi_api.ledger.LedgerApi;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.ledger.WorkspaceRetrievalOptions;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * Actor access implementation for the ledger API
 */
@EnhancedBySuperJava
public class LedgerAccess extends AbstractActorAccess<NamedRef> implements LedgerApi {

    /**
     * Identifies notifications for the Workspace class; it is used both to subscribe in
     * getNotificationKeys and to route events in modelChanged.
     */
    private static final ClassNotificationKey workspaceNotificationKey =
            new ClassNotificationKey(Workspace.class.getName());

    @NotNull
    private final LedgerHandler ledgerHandler;
    /**
     * Completes when the initial ledger load ends; every query chains on it, so the load runs once
     * per instance instead of once per request.
     */
    private final Promise<Void> postConstructPromise;


    public LedgerAccess(@NotNull String sessionID, @NotNull Actor parent) {
        super(AccessRegistry.Type.LEDGER, sessionID, parent);
        // The handler gets the session id and this actor's runInActor.
        ledgerHandler = new LedgerHandler(sessionID, this::runInActor);

        // Loading starts in the constructor, so queries that arrive early simply wait on this
        // promise rather than seeing an empty handler.
        postConstructPromise = executeReadAccess("actor/fi/ledgerApi/postConstruct",
                ledgerHandler::loadWorkspaceLedgers).save();
    }

    /**
     * Subscribes to exactly the two event kinds that modelChanged distinguishes: workspace changes
     * and model locale changes.
     */
    @Override protected IList<NotificationKey> getNotificationKeys() {
        return IList.of(workspaceNotificationKey, MODEL_LOCALE_CHANGE_NOTIFICATION_KEY);
    }

    @Override @NotNull public NamedRef convert(@NotNull Identifiable identifiable) {
        return WorkspaceElementConverter.convert(identifiable);
    }

    @NotNull @Override public Promise<IList<LedgerRef>> workspaceList(
            @NotNull WorkspaceRetrievalOptions options) {
        // Starting from okVoid gives a chain to hang the await on; the filtering then reads
        // handler state without opening a new read access.
        return Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenMap(() -> ledgerHandler.getFilteredLedgerList(sessionID, options));
    }

    /**
     * Unlike the list methods, a lookup runs in its own read access after the initial load.
     */
    @Override public Promise<Ledger> lookupLedger(LedgerRef ledgerRef) {
        return Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenAwait(
                        () -> executeReadAccess("actor/fi/ledgerApi/lookupLedger",
                                () -> ledgerHandler.lookupLedger(ledgerRef)));
    }

    /**
     * Wraps the delayed handler result in an ObservePromise; the four list methods below follow
     * the same pattern with other handler lists.
     */
    @NotNull @Override public ObservePromise<RList<NamedRef>> ledgerList() {
        return ObservePromise.of(Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenMap(ledgerHandler::allLedgers));
    }

    @NotNull @Override public ObservePromise<RList<NamedRef>> generalLedgerList() {
        return ObservePromise.of(Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenMap(ledgerHandler::generalLedgers));
    }

    @NotNull @Override public ObservePromise<RList<NamedRef>> subLedgerList() {
        return ObservePromise.of(Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenMap(ledgerHandler::subLedgers));
    }

    @NotNull @Override public ObservePromise<RList<NamedRef>> scheduleList() {
        return ObservePromise.of(Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenMap(ledgerHandler::schedules));
    }

    @NotNull @Override public ObservePromise<RList<NamedRef>> statisticBookList() {
        return ObservePromise.of(Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenMap(ledgerHandler::statisticalLedgers));
    }

    /**
     * Like lookupLedger, this waits for the load and then reads the transfer accounts inside a
     * separate read access.
     */
    @NotNull @Override
    public Promise<ISet<AccountRef>> transferAccounts(LedgerRef ledgerRef) {
        return Promise.okVoid()
                .thenAwait(() -> postConstructPromise)
                .thenAwait(
                        () -> executeReadAccess("actor/fi/ledgerApi/transferAccounts",
                                () -> ledgerHandler.transferAccounts(ledgerRef)));
    }

    public void modelChanged(@NotNull ModelEvent event) {
        // The locale check runs first. A locale event that is not relevant for the current user
        // does not carry the workspace key, so it reaches neither branch and is ignored.
        if (isModelLocaleChangeEvent(event) && isRelevantForCurrentUser(event)) {
            resetAllLists();
        } else if (event.getNotificationKey().equals(workspaceNotificationKey)) {
            ledgerHandler.modelChanged(event);
        }
    }

    // Resets all ledger lists once the current database access has finished
    private void resetAllLists() {
        ScheduledSingleMAPostDatabaseAccessRunner resetRunner = new ScheduledSingleMAPostDatabaseAccessRunner(
                "Resetting all ledger lists", true) {
            @Override public void run() {
                ledgerHandler.refreshLedgerCaches();
            }
        };
        // The runner is only registered here. The cache refresh runs after the current database
        // access finishes, not while the event is being handled.
        DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("actor/fi/ledgerApi/resetAll", resetRunner);
    }

}
