/*
 * Keeps one access object per access kind and per user session, creating each one only when it is
 * first asked for and hooking it up to the model's change notifications. The constructor fills a
 * table with one Entry for every Type constant. getAccess finds the entry for the requested Type
 * and, the first time a session id asks, builds the access through that Type's factory and
 * registers its listeners with the notification handler for the session's model key.
 * releaseSession walks every entry, removing and deregistering that session's access from each.
 * Type also maps each access class back to its kind.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel.AdjustmentLevelAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi.CategoryAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi.UsageAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies.CurrencyAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel.DataLevelAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.ledgerapi.LedgerAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.lock.ExclusiveLockAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.namedref.NamedRefAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement.OrganizationElementsAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner.PartnerAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity.ReportingEntityAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

public final class AccessRegistry {

    /**
     * Filled only in the constructor with one entry per Type constant, so a lookup for any
     * declared constant finds an entry.
     */
    private final Map<Type, Entry> entriesByType = new HashMap<>();

    /**
     * The shared actor handed to every access this registry creates.
     */
    @NotNull
    private final SummaAccessActor actor;

    public AccessRegistry(
        @NotNull SummaAccessActor actor
    ) {
        this.actor = actor;

        for (var accessIdentifier : Type.values()) {
            register(new Entry(accessIdentifier));
        }
    }

    @SuppressWarnings("TypeMayBeWeakened")
    private synchronized void register(Entry entry) {

        entriesByType.put(entry.identifier, entry);
    }

    /**
     * Returns this session's access of the given kind, building it on the first call. The cast to
     * T is unchecked, so the caller must ask for the class the constant's factory builds; for
     * example DATA_LEVEL yields a DataLevelAccess. computeIfAbsent runs the factory at most once
     * per session id, so listeners are registered once per access.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getAccess(
        Type type,
        @NotNull DatabaseUserSession session
    ) {
        // Get session id that represents a user session
        var sessionID = session.getSessionID();

        var entry = entriesByType.get(type);
        // Holds for every declared constant because the constructor registers each one. A null
        // type fails here when assertions are on, or with a NullPointerException on entry when
        // they are off.
        assert entry != null : "access with type: " + type + " not registered.";

        // Retrieve already instantiated user access for given session or instantiate new one
        return (T) entry.accessesBySession.computeIfAbsent(
            sessionID,
            key -> {
                // create takes the actor first and the session id second, and passes them to the
                // factory as session id then actor, matching the constructors referenced in the
                // constants.
                var access = type.create(actor, sessionID);
                // Registration happens only when the access is built, against the handler for this
                // session's model key; releaseSession deregisters from the handler for that same
                // key.
                access.registerListeners(NotificationHandler.getInstance(session.getModelKey()));
                return access;
            }
        );
    }

    /**
     * Tears down a session. Kinds the session never requested are skipped by the containsKey
     * check, and the next getAccess for the same id builds a fresh access with fresh listeners.
     */
    void releaseSession(@NotNull DatabaseUserSession session) {
        var sessionID = session.getSessionID();

        for (var entry : entriesByType.values()) {

            // Deregister and free all actor accesses for the user session
            if (entry.accessesBySession.containsKey(sessionID)) {
                // remove returns the access just found, and its listeners are deregistered from
                // the handler for the session's model key.
                entry.accessesBySession.remove(sessionID).deregisterListeners(NotificationHandler.getInstance(session.getModelKey()));
            }
        }
    }

    /**
     * Bucket for one access kind, holding each session's access keyed by session id string.
     */
    @SuppressWarnings("PublicInnerClass")
    public static final class Entry {

        @NotNull
        public final Type identifier;

        public Entry(@NotNull Type identifier) {
            this.identifier = identifier;
        }

        // Store session access instances in map
        private final ConcurrentHashMap<String, AbstractActorAccess<?>> accessesBySession = new ConcurrentHashMap<>();
    }

    /**
     * Declares each access kind with its class and a constructor reference that takes the session
     * id and the actor. A new constant is served without further changes, because the registry
     * constructor and byAccessClass both iterate values().
     */
    @SuppressWarnings("PublicInnerClass")
    public enum Type {
        DATA_LEVEL(DataLevelAccess.class, DataLevelAccess::new),
        ADJUSTMENT_LEVEL(AdjustmentLevelAccess.class, AdjustmentLevelAccess::new),
        TRANSACTION_TYPE(TransactionTypeAccess.class, TransactionTypeAccess::new),
        CATEGORY(CategoryAccess.class, CategoryAccess::new),
        Query(QueryAccess.class, QueryAccess::new),
        CURRENCY(CurrencyAccess.class, CurrencyAccess::new),
        LEDGER(LedgerAccess.class, LedgerAccess::new),
        POSTING(PostingAccess.class, PostingAccess::new),
        PARTNER(PartnerAccess.class, PartnerAccess::new),
        ORGANIZATON_ELEMENTS(OrganizationElementsAccess.class, OrganizationElementsAccess::new),
        NAMED_REF(NamedRefAccess.class, NamedRefAccess::new),
        LOCK(ExclusiveLockAccess.class, ExclusiveLockAccess::new),
        USAGE(UsageAccess.class, UsageAccess::new),
        REPORTING_ENTITY(ReportingEntityAccess.class, ReportingEntityAccess::new)
        ;

        /**
         * Reverse index built once when the enum is initialised. Every constant names a distinct
         * class, so no entry is overwritten.
         */
        private static final Map<Class<?>, Type> byAccessClass = new HashMap<>();

        static {
            for (var type : values()) {
                byAccessClass.put(type.accessClass, type);
            }
        }

        /**
         * The class must be one of the declared access classes. Otherwise the assertion fails when
         * assertions are on, and null is returned when they are off.
         */
        public static Type getForAccessClass(Class<? extends AbstractActorAccess<?>> accessClass) {
            assert byAccessClass.containsKey(accessClass);
            return byAccessClass.get(accessClass);
        }

        private final Class<? extends AbstractActorAccess<?>> accessClass;
        private final BiFunction<String, Actor, ? extends AbstractActorAccess<?>> factory;

        @SuppressWarnings("TypeMayBeWeakened")
        <T extends AbstractActorAccess<?>> Type(
            Class<T> accessClass,
            BiFunction<String, Actor, ? extends AbstractActorAccess<?>> factory
        ) {
            this.accessClass = accessClass;
            this.factory = factory;
        }

        public AbstractActorAccess<?> create(@NotNull Actor actor, @NotNull String sessionId) {
            return factory.apply(sessionId, actor);
        }
    }

}
