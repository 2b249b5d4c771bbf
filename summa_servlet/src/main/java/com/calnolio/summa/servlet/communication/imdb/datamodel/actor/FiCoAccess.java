/*
 * Serves consolidation data for one user session: groups, consolidation units, unit groups,
 * scopes, and the trees built from them. Lookups run as read accesses through a
 * ConsolidationAreaElementHandler that was given this object's runInActor, and runGuarded wraps
 * them so a missing element surfaces as a bad-request Failure. History, exchange-rate and
 * first-inclusion queries are forwarded to a MasterDataActorApi at its actor address; the
 * retrieval-options overloads then filter the fetched history. getNotificationKeys subscribes to
 * the element classes and to locale changes, and modelChanged resets the handler's model on a
 * relevant locale change before passing the event on.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.tree.RTree;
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
import com.calnolio.fi_api.group.DirectConsolidationScopeHistoryFilter;
import com.calnolio.fi_api.group.Group;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupHistoryFilter;
import com.calnolio.fi_api.group.GroupHistoryRetrievalOptions;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.consolidationareaelement.ConsolidationAreaElementConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.consolidationareaelement.ConsolidationAreaElementHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.MasterDataActorApi;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.group_module.ConsolidationAreaElementType;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ObjectEquality")
public class FiCoAccess extends AbstractActorAccess<NamedRef> implements FiCoActorApi {

    /**
     * Lets a lookup throw the checked IdentifiableNotFoundException, which a plain Supplier could
     * not, so runGuarded can translate it.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws IdentifiableNotFoundException;
    }

    private final ConsolidationAreaElementHandler elementHandler;
    private final MasterDataActorApi masterDataApi = MasterDataActorApi.of(MasterDataActorApi.ACTOR_ADDRESS);

    public FiCoAccess(Actor actor, String userSession) {
        super(actor, "FiCoAccess", userSession);
        // The handler is given this session id and this access's runInActor method as the means to
        // run its work.
        elementHandler = new ConsolidationAreaElementHandler(userSession, this::runInActor);
    }

    @NotNull
    public ObservePromise<RTree<NamedRef>> groupTree() {
        // Wraps the handler's current group model directly, whereas the dimension and scope trees
        // go through observe with a supplier.
        return ObservePromise.of(elementHandler.getGroupModel());
    }

    @NotNull
    public ObservePromise<RTree<NamedRef>> consolidationDimensionTree(NamedRef rootRef) {
        return observe(() -> elementHandler.consolidationDimensions(rootRef));
    }

    /**
     * The reset happens before the event is passed on. Every event, whether relevant or not, is
     * still forwarded to the handler.
     */
    public void modelChanged(@NotNull ModelEvent event) {
        if (isModelLocaleChangeEvent(event) && isRelevantForCurrentUser(event)) {
            elementHandler.resetFiCoModel();
        }
        elementHandler.modelChanged(event);
    }

    @Override
    @NotNull
    public NamedRef convert(@NotNull Identifiable identifiable) {

        // Only ConsolidationAreaElement instances are expected here. With assertions off, any
        // other type fails at the cast with a ClassCastException.
        assert
            identifiable instanceof ConsolidationAreaElement
            : "snh: can't convert identifiable from class type " + identifiable.getClass().getName();

        return ConsolidationAreaElementConverter.convertToNamedRef((ConsolidationAreaElement) identifiable);
    }

    public void init(PersistentGroupFolder group) {
        elementHandler.init(group);
    }

    public Promise<Group> lookupGroup(GroupRef groupRef) {
        // Looks the group up by the ref's oid; a missing group surfaces as a bad request through
        // runGuarded.
        return executeReadAccess("actor/fi/fiCoActorApi/lookupGroup", () ->
            runGuarded(() -> elementHandler.lookupGroup(groupRef.oid))
        );
    }

    public Promise<GroupHistory> groupHistory(GroupRef groupRef, DataLevelRef dataLevelRef) {
        return masterDataApi.fetchGroupHistory(groupRef, dataLevelRef);
    }

    /**
     * Fetches the full history for the group and data level named in the options, then narrows it
     * with a GroupHistoryFilter using the same options.
     */
    public Promise<GroupHistory> groupHistory(GroupHistoryRetrievalOptions options) {

        return masterDataApi.fetchGroupHistory(options.getGroupRef(), options.getDataLevelRef()).thenMap(history ->
            new GroupHistoryFilter(history).filter(options));
    }

    public Promise<DirectConsolidationScopeHistory> directConsolidationScopeHistory(
        GroupRef groupRef,
        DataLevelRef dataLevelRef
    ) {
        return masterDataApi.fetchDirectConsolidationScopeHistory(groupRef, dataLevelRef);
    }

    /**
     * Same pattern as the group history overload: fetch by the group and data level in the
     * options, then filter the result with those same options.
     */
    public Promise<DirectConsolidationScopeHistory> directConsolidationScopeHistory(GroupHistoryRetrievalOptions getDirectConsolidationScopeHistoryFields) {

        return masterDataApi.fetchDirectConsolidationScopeHistory(
            getDirectConsolidationScopeHistoryFields.getGroupRef(),
            getDirectConsolidationScopeHistoryFields.getDataLevelRef()
        ).thenMap(history -> new DirectConsolidationScopeHistoryFilter(history).filter(
            getDirectConsolidationScopeHistoryFields
        ));
    }

    public Promise<HistoricalExchangeRates> historicalExchangeRates(
        GroupRef forGroup,
        DataLevelRef dataLevel,
        MonthOfYearInterval spanOfMonths
    ) {

        return masterDataApi.fetchHistoricalExchangeRates(forGroup, dataLevel, spanOfMonths);
    }

    @NotNull
    public ObservePromise<RTree<NamedRef>> consolidationScopeTree(@NotNull NamedRef groupRef) {
        return observe(() -> elementHandler.consolidationScopes(groupRef));
    }

    @NotNull
    public Promise<IListSet<ConsolidationScope>> consolidationScopeListSet(@NotNull ConsolidationScopeRetrievalOptions opt) {
        // Converts and filters the scopes in a single read access, as selected by opt.
        return executeReadAccess("actor/fi/fiCoActorApi/consolidationScopes", () ->
            elementHandler.convertAndFilterConsolidationScopes(opt)
        );
    }

    public Promise<ConsolidationUnit> lookupConsolidationUnit(ConsolidationUnitRef ref) {
        return executeReadAccess("actor/fi/fiCoActorApi/lookupConsolidationUnit", () ->
            runGuarded(() -> elementHandler.lookupConsolidationUnit(ref.oid))
        );
    }

    public Promise<ConsolidationScope> lookupConsolidationScope(@NotNull ConsolidationScopeRef ref) {
        return executeReadAccess("actor/fi/fiCoActorApi/lookupConsolidationScope", () ->
            runGuarded(() -> elementHandler.lookupConsolidationScope(ref.oid))
        );
    }

    /**
     * Passes the whole scope ref to the handler rather than its oid, unlike the other lookups.
     */
    public Promise<IList<ConsolidationUnit>> lookupConsolidationUnits(ConsolidationScopeRef scopeRef) {
        return executeReadAccess("actor/fi/fiCoActorApi/lookupConsolidationUnits", () ->
            runGuarded(() -> elementHandler.lookupConsolidationUnits(scopeRef))
        );
    }

    public Promise<ConsolidationUnitGroup> lookupConsolidationUnitGroup(@NotNull ConsolidationUnitGroupRef ref) {
        return executeReadAccess("actor/fi/fiCoActorApi/lookupConsolidationUnitGroup", () ->
            runGuarded(() -> elementHandler.lookupConsolidationUnitGroup(ref.oid))
        );
    }

    public Promise<IMap<ConsolidationUnitRef, MonthOfYear>> firstPeriodsOfInclusion(
        GroupRef groupRef,
        DataLevelRef dataLevelRef,
        IList<ConsolidationUnitRef> consolidationUnitsRef
    ) {
        return masterDataApi.firstPeriodsOfInclusion(groupRef, dataLevelRef, consolidationUnitsRef);
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        return
            IListBuilder
                .<NotificationKey>of()
                .injectAll(
                Arrays
                    .stream(ConsolidationAreaElementType.values())
                    .map(type -> new ClassNotificationKey(type.getClassName()))
                    .collect(IList.collector())
            )
                .inject(MODEL_LOCALE_CHANGE_NOTIFICATION_KEY)
                .build();
    }

    // Turns a missing identifiable into a bad request failure
    private <T> T runGuarded(ThrowingSupplier<T> s) {
        // Rethrows the checked exception as an unchecked ActorRuntimeException that carries the
        // failure, so it can leave lambdas that may not throw checked exceptions.
        try {
            return s.get();
        } catch (IdentifiableNotFoundException e) {
            throw new ActorRuntimeException(Failure.badRequest(e.getMessage()));
        }
    }
}
