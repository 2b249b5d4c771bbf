/*
 * An actor that answers FiCo API requests by handing each one to a FiCoAccess kept per database
 * user session. Every public query looks up the caller's session ID from the current avatar. It
 * creates and registers that session's access if needed, makes sure the session has a loaded
 * consolidation-area data model generator, and then delegates. When the session manager reports
 * that a database user session was removed, the matching access is dropped and its notification
 * listeners are deregistered. Callers must set the current avatar before calling, or the lookup
 * fails.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.FiCoActorApi;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.ConsolidationScope;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationScopeRetrievalOptions;
import com.calnolio.fi_api.group.ConsolidationUnit;
import com.calnolio.fi_api.group.ConsolidationUnitGroup;
import com.calnolio.fi_api.group.ConsolidationUnitGroupRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.Group;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupHistoryRetrievalOptions;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SessionListener;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public class FiCoActor extends Actor implements FiCoActorApi, SessionListener {
    /**
     * Maps session IDs to their accesses. Entries are added by fiCoAccess on actor calls and
     * removed by releaseAccess on session-manager callbacks, so the map is shared across both
     * paths and needs concurrent access.
     */
    private final ConcurrentHashMap<String, FiCoAccess> accessBySession = new ConcurrentHashMap();

    public FiCoActor() {
        super(ADDRESS, "FiCoActor");
        // Registering here lets the actor hear every session removal for its whole lifetime;
        // without it, map entries and their registered listeners would never be released.
        SessionManager.instance().addListener(this);
    }

    @Override
    public void sessionsChanged(SessionListener.Event event) {

        // we get an event for each deletion of a session

        if (event.getType() == SessionListener.Event.Type.DATABASE_USER_SESSION_REMOVED) {
            // Only the session ID and model key are read from the removed session, so the general
            // DatabaseUserSession type is enough here.
            releaseAccess((DatabaseUserSession) event.getDatabaseUserSession());
        }
    }

    public FiCoAccess fiCoAccess() {
        // Uses the current avatar's ID as the session ID, so this overload fails with a
        // NullPointerException when no avatar is set.
        return fiCoAccess(currentSessionId());
    }

    public FiCoAccess fiCoAccess(String sessionId) {
        CalnoLioDatabaseUserSession session = sessionOf(sessionId);
        assert (session != null);

        // we create and register an access for each new session
        FiCoAccess access = accessBySession.computeIfAbsent(sessionId, key -> {
            FiCoAccess access2 = new FiCoAccess(this, sessionId);
            access2.registerListeners(NotificationHandler.getInstance(session.getModelKey()));
            return access2;
        });
        try {
            // Runs on every call, not just the first; ensureDataModelGenerator returns immediately
            // once the generator is present.
            ensureDataModelGenerator(session);
        } catch (TimeoutException e) {
            // Timeouts become timeout failures, and other database errors are logged through
            // logBug and become error failures. In both cases the access created above stays in
            // the map.
            throw new ActorRuntimeException(Failure.timeout(e.getMessage()));
        } catch (DatabaseAccessException | DatabaseException e) {
            throw new ActorRuntimeException(Failure.error(logBug(e)));
        }

        return access;
    }

    // -----------------------------------------------------------------------------------------
    // delegations
    // -----------------------------------------------------------------------------------------

    public Promise<Group> lookupGroup(GroupRef groupRef) {
        return fiCoAccess().lookupGroup(groupRef);
    }

    public Promise<ConsolidationUnit> lookupConsolidationUnit(ConsolidationUnitRef consolidationUnitRef) {
        return fiCoAccess().lookupConsolidationUnit(consolidationUnitRef);
    }

    public Promise<GroupHistory> groupHistory(GroupRef groupRef, DataLevelRef dataLevelRef) {
        return fiCoAccess().groupHistory(groupRef, dataLevelRef);
    }

    public Promise<DirectConsolidationScopeHistory> directConsolidationScopeHistory(GroupRef groupRef, DataLevelRef dataLevelRef) {
        return fiCoAccess().directConsolidationScopeHistory(groupRef, dataLevelRef);
    }

    public Promise<DirectConsolidationScopeHistory> directConsolidationScopeHistory(GroupHistoryRetrievalOptions retrievalOptions) {
        return fiCoAccess().directConsolidationScopeHistory(retrievalOptions);
    }

    public Promise<HistoricalExchangeRates> historicalExchangeRates(GroupRef groupRef, DataLevelRef dataLevelRef, MonthOfYearInterval interval) {
        return fiCoAccess().historicalExchangeRates(groupRef, dataLevelRef, interval);
    }

    @NotNull
    public ObservePromise<RTree<NamedRef>> groupTree() {
        return fiCoAccess().groupTree();
    }

    @NotNull
    public ObservePromise<RTree<NamedRef>> consolidationDimensionTree(NamedRef consolidationScope) {
        return fiCoAccess().consolidationDimensionTree(consolidationScope);
    }

    @NotNull
    public ObservePromise<RTree<NamedRef>> consolidationScopeTree(@NotNull NamedRef consolidationDimension) {
        return fiCoAccess().consolidationScopeTree(consolidationDimension);
    }

    public Promise<GroupHistory> groupHistory(GroupHistoryRetrievalOptions groupHistoryRetrievalOptions) {
        return fiCoAccess().groupHistory(groupHistoryRetrievalOptions);
    }

    @NotNull
    public Promise<IListSet<ConsolidationScope>> consolidationScopeListSet(@NotNull ConsolidationScopeRetrievalOptions retrievalOptions) {
        return fiCoAccess().consolidationScopeListSet(retrievalOptions);
    }

    public Promise<ConsolidationScope> lookupConsolidationScope(@NotNull ConsolidationScopeRef consolidationScopeRef) {
        return fiCoAccess().lookupConsolidationScope(consolidationScopeRef);
    }

    public Promise<IList<ConsolidationUnit>> lookupConsolidationUnits(ConsolidationScopeRef consolidationScopeRef) {
        return fiCoAccess().lookupConsolidationUnits(consolidationScopeRef);
    }

    public Promise<ConsolidationUnitGroup> lookupConsolidationUnitGroup(@NotNull ConsolidationUnitGroupRef consolidationUnitGroupRef) {
        return fiCoAccess().lookupConsolidationUnitGroup(consolidationUnitGroupRef);
    }

    /**
     * Takes a list of unit refs and yields a map keyed by unit ref, scoped by the given group and
     * data level.
     */
    public Promise<IMap<ConsolidationUnitRef, MonthOfYear>> firstPeriodsOfInclusion(GroupRef groupRef, DataLevelRef dataLevelRef, IList<ConsolidationUnitRef> consolidationUnitRef) {
        return fiCoAccess().firstPeriodsOfInclusion(groupRef, dataLevelRef, consolidationUnitRef);
    }

    private String currentSessionId() {
        // The avatar ID serves as the session ID. The message explains the failure when the caller
        // did not set an avatar.
        return Objects.requireNonNull(getCurrentAvatar(), "Session ID not present, has to be set by calling side.").avatarId();
    }

    private CalnoLioDatabaseUserSession sessionOf(String sessionId) {
        // Throws NullPointerException when the session manager does not know the ID, and
        // ClassCastException when the session is not a CalnoLio one.
        return Objects.requireNonNull((CalnoLioDatabaseUserSession) SessionManager.instance().getSession(sessionId));
    }

    private void ensureDataModelGenerator(@NotNull CalnoLioDatabaseUserSession session) throws DatabaseAccessException, DatabaseException, TimeoutException {
        // The same class object is used three times: to test whether the generator exists, to
        // fetch it from the session, and to name it in the read parameter.
        Class clazz = ConsolidationAreaElementDataModelGenerator.class;
        if (!session.isDataModelGeneratorPresent(clazz)) {

            // The generator is loaded inside a SarahReadAccess built from the session user's
            // anonymous user and name. Any database or timeout exception from session.execute
            // propagates to fiCoAccess, which maps it to a failure.
            session.execute(new SarahReadAccess(session.getSessionUser().getAnonymousUser(),
                    session.getSessionUser().getName()) {
                @Override
                protected void execute() throws ServerAccessException {
                    ImdbAccessDataModelGenerator dataModelGenerator = session.getDataModelGenerator(clazz);
                    // init must run with the session before executeReadingDataModel, so the
                    // generator is bound to this session when it reads.
                    dataModelGenerator.init(session);

                    DataModelGeneratorParameter parameter = new DataModelGeneratorParameter(clazz);
                    dataModelGenerator.executeReadingDataModel(parameter);
                }
            });
        }
    }

    private void releaseAccess(DatabaseUserSession session) {
        // remove returns null for a session that never requested an access, and then there is
        // nothing to deregister.
        FiCoAccess access = accessBySession.remove(session.getSessionID());

        if (access != null) {
            // Deregisters from the handler for the session's model key, matching the registration
            // made in fiCoAccess.
            access.deregisterListeners(NotificationHandler.getInstance(session.getModelKey()));
        }
    }
}
