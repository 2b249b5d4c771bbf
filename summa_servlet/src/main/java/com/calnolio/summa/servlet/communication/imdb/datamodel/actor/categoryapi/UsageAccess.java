/*
 * Actor that keeps, for each account reference, two sets of refs: the accounting areas and the
 * consolidation areas assigned to it. It serves either map to observers. Both maps are filled once
 * during construction by a read access that the constructor waits on for up to two minutes. After
 * that they are updated from account edit events. It also answers, through a read access, whether
 * the user may view accounts that are not booked.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.BookedAreasType;
import com.calnolio.fi_api.category.UsageApi;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.AccountAndPositionFacade;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * An actor, that provides access to the booking status of accounts.
 */
public final class UsageAccess extends AbstractActorAccess<NamedRef> implements UsageApi {

    /**
     * consolidationAreaMap:   all assigned account to financial area ids
     * accountingAreaMap:      all assigned account to financial accounting area ids
     * <p>
     * Both maps are filled on construction and updated once an account has been modified.
     */
    private final WMap<AccountRef, RSet<Ref>> consolidationAreaMap = WMap.of();
    private final WMap<AccountRef, RSet<Ref>> accountingAreaMap = WMap.of();

    /**
     * The constructor blocks its thread until the fill callback counts down the latch. A timeout
     * or an interrupt is turned into an ActorRuntimeException carrying a bad-request failure, so
     * construction fails rather than returning an actor with unfilled maps.
     */
    public UsageAccess(@NotNull String userSession, @NotNull Actor actor) {
        super(AccessRegistry.Type.USAGE, userSession, actor);

        CountDownLatch latch = new CountDownLatch(1);
        executeReadAccess("actor/fi/usageApi/postConstruct",
                () -> {
                    AccountAndPositionFacade.fillAccountToFinancialAreaMap(accountingAreaMap, consolidationAreaMap, this::runInActor);
                    // The latch is counted down only after the fill call returns. If the fill call
                    // throws, the count stays at one and the constructor waits the full two
                    // minutes before failing.
                    latch.countDown();
                    return null;
                });
        try {
            // await returns false when two minutes pass without a countdown.
            if (!latch.await(2, TimeUnit.MINUTES)) {
                throw new ActorRuntimeException(Failure.badRequest("could not initialize accounts booked financial area map"));
            }
        } catch (InterruptedException exception) {
            throw new ActorRuntimeException(Failure.badRequest("could not initialize accounts booked financial area map " + exception.getMessage()));
        }
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        // Account notifications are the only kind modelChanged acts on.
        return IList.of(Account.NOTIFICATION_KEY);
    }

    /**
     * Ignores every event except account edits. For an edit, the facade updates both maps for that
     * single account only.
     */
    public void modelChanged(@NotNull ModelEvent event) {
        if (!(event instanceof AccountModelEditEvent) || event.getNotificationKey() != Account.NOTIFICATION_KEY) {
            return;
        }

        final Account account = ((AccountModelEditEvent) event).getAccount();
        AccountAndPositionFacade.updateAccountToFinancialAreaMap(accountingAreaMap, consolidationAreaMap, account, null, this::runInActor);
    }

    @Override
    @NotNull
    public NamedRef convert(@NotNull Identifiable identifiable) {
        // This actor never converts identifiables, so any call fails with a bad request.
        throw new ActorRuntimeException(Failure.badRequest("Unsupported operation: snh"));
    }

    @Override
    @NotNull
    public ObservePromise<RMap<AccountRef, RSet<Ref>>> getAccountToBookedFinancialAreaMap(@NotNull BookedAreasType type) {
        // Each supported type selects one of the two maps. Any other constant gives a failed
        // promise instead of an exception.
        switch (type) {
            case ACCOUNTING_AREAS:
                return ObservePromise.of(accountingAreaMap);
            case CONSOLIDATION_AREAS:
                return ObservePromise.of(consolidationAreaMap);
            default:
                return ObservePromise.failed(Failure.badRequest("unsupported type " + type));
        }
    }

    @Override
    @NotNull
    public Promise<Boolean> hasViewNotBookedAccountsPermission() {
        String transactionName = "actor/fi/usageApi/hasViewNotBookedAccountsPermission";
        // The permission check runs inside a read access, and the returned promise completes with
        // its result.
        return executeReadAccess(transactionName, AccountAndPositionFacade::hasViewNotBookedAccountsPermission);
    }

}
