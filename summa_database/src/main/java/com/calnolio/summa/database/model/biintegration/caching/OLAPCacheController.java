/*
 * Keeps one model listener for each pair of model key and user id, and each listener owns an
 * LNOLAPCache to which it forwards model events. A listener is created when a database user
 * session appears, or on demand through getOLAPCache, and is then registered with that model's
 * NotificationHandler under a fixed set of notification keys; addModelListeners can widen that set
 * for one pair. When no session remains for a model and user, every key recorded for that pair is
 * deregistered and both map entries are dropped. The modelListeners and registeredNotificationKeys
 * maps are always filled and emptied together. executeStart subscribes to session events,
 * executePrepareStop unsubscribes, and executeStop tears down whatever listeners are left.
 */
package com.calnolio.summa.database.model.biintegration.caching;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeValueNotificationKey;
import com.calnolio.sarah.database.model.time.PersistentDeviantYearConfig;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.ModelListener;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SessionListener;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.AbstractLegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.user.database.model.ModelLocaleHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserElement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 *  Component responsible for creating OLAP caches and keeping them informed of model changes.
 */
public class OLAPCacheController extends AbstractApplicationComponent{

    /**
     * Derived from this class; the builder and getInstance both use it, so the instance created by
     * the builder is the one that getInstance looks up.
     */
    private static final ApplicationComponentID componentId =
            ApplicationComponentID.createWithApplicationComponentClass(OLAPCacheController.class);
    public static final NotificationKey WORKSPACE_NOTIFICATION_KEY = new ClassNotificationKey(Workspace.class.getName());
    public static final NotificationKey ACCOUNT_NOTIFICATION_KEY = Account.NOTIFICATION_KEY;
    public static final Set<NotificationKey> CONSOLIDATABLE_NOTIFICATION_KEYS =
            AbstractConsolidatableElement.createNotificationKeys();
    public static final NotificationKey ACTUAL_TIME_LEVEL_NOTIFICATION_KEY =
            new ClassNotificationKey(ActualTimeLevel.class.getName());
    public static final NotificationKey PLANNING_TIME_LEVEL_NOTIFICATION_KEY =
            new ClassNotificationKey(PlanningTimeLevel.class.getName());
    public static final NotificationKey VALUATION_LEVEL_DELTA_NOTIFICATION_KEY =
            new ClassNotificationKey(ValuationLevel.class.getName());
    public static final NotificationKey DISPLAY_CURRENCY_NOTIFICATION_KEY = DisplayCurrency.NOTIFICATION_KEY;
    public  static final NotificationKey TIME_NOTIFICATION_KEY = new ClassNotificationKey(PersistentDeviantYearConfig.class.getName());
    public static final NotificationKey TRANSACTION_TYPE_NOTIFICATION_KEY = new ClassNotificationKey(TransactionType.class.getName());
    public static final NotificationKey YEAR_TO_DATE_NOTIFICATION_KEY = new ClassNotificationKey(YearToDateValue.class.getName());
    public static final Set<NotificationKey> LEGAL_ENTITY_PARTNER_NOTIFICATION_KEY =
            new HashSet<>(Arrays.asList(AbstractLegalEntityPartnerElement.createNotificationKeys()));
    public static final NotificationKey VIRTUAL_DATABASE_NOTIFICATION_KEY = new ClassNotificationKey(VirtualDatabase.class.getName());
    public static final NotificationKey FINANCIAL_VIEW_CUBE_NOTIFICATION_KEY = new ClassNotificationKey(FinancialViewCube.class.getName());
    public static final NotificationKey FINANCIAL_DIMENSION_NOTIFICATION_KEY = new ClassNotificationKey(FinancialDimensionSubset.class.getName());
    public static final NotificationKey ATTRIBUTE_VALUE_NOTIFICATION_KEY = AttributeValueNotificationKey.instance;
    public static final NotificationKey USER_NOTIFICATION_KEY = new ClassNotificationKey(User.class.getName());
    

    /**
     * Every new listener is registered under exactly these keys. The other public keys above reach
     * a cache in this class only if a caller passes them to addModelListeners.
     */
    private static final Set<NotificationKey> cacheNotificationKeys = Set.of(
            WORKSPACE_NOTIFICATION_KEY,
            ACCOUNT_NOTIFICATION_KEY,
            VIRTUAL_DATABASE_NOTIFICATION_KEY,
            FINANCIAL_DIMENSION_NOTIFICATION_KEY,
            FINANCIAL_VIEW_CUBE_NOTIFICATION_KEY,
            ATTRIBUTE_VALUE_NOTIFICATION_KEY,
            USER_NOTIFICATION_KEY);

    /**
     * Holds one listener per cache key. CacheKey equality ignores the locale id, so every session
     * of the same user on the same model shares one listener and one cache.
     */
    private final Map<CacheKey, BIIntegrationModelListener> modelListeners =
            new HashMap<>();
    /**
     * Records the keys each listener is currently registered under, so that removal can deregister
     * exactly those. An entry exists here exactly when modelListeners has one for the same key.
     */
    private final Map<CacheKey, Set<NotificationKey>> registeredNotificationKeys =
            new HashMap<>();

    /**
     * Passes session additions and removals on to the synchronized handlers below and ignores
     * every other event type.
     */
    private final SessionListener sessionListener = event -> {
         if (event.getType() == SessionListener.Event.Type.DATABASE_USER_SESSION_ADDED) {
             onSessionAdded(event.getDatabaseUserSession());
         } else if (event.getType() == SessionListener.Event.Type.DATABASE_USER_SESSION_REMOVED) {
            onSessionRemoved(event.getDatabaseUserSession());
        }
    };

    /**
     * Private, so instances come only from the builder's constructor reference.
     */
    private OLAPCacheController() {}

    /**
     * Creates a new Builder for the application component (see
     * {@link ln.application.spi.DefaultApplicationComponentBuilder}).
     *
     * @return new Builder for the application component
     */
    public static ApplicationComponentBuilder createApplicationComponentBuilder() {
        return new DefaultApplicationComponentBuilder(componentId, true, OLAPCacheController::new);
    }

    /**
     * Returns the instance of this component.
     */
    public static OLAPCacheController getInstance() {
        // Returns whatever the application has registered under componentId, cast to this class.
        return (OLAPCacheController) Application.getApplicationComponent(componentId);
    }

    public String getStatus() {
        return "OLAPCacheController\n"+
               "===================\n"+
                " - "+modelListeners.size() +" OLAP caches open";
    }

    /**
     * Creates the listener lazily if none exists, even when the pair has no session and without
     * checking isValid. A key built here starts with a null locale id. For example, if the user's
     * locale id is 7, the first edit event for that user compares null with 7, stores 7 and
     * forwards the event.
     */
    public synchronized OLAPCache getOLAPCache(ModelKey modelKey, long userId) {
        CacheKey key = new CacheKey(modelKey, userId);
        BIIntegrationModelListener biIntegrationListener = this.modelListeners.get(key);
        if (biIntegrationListener == null) {
            biIntegrationListener = createModelListener(key, modelKey);
        }
        return biIntegrationListener.cache;
    }

    /**
     * Precondition: a listener must already exist for this model and user, because the recorded
     * key set is read without a null check. Keys that are already registered are skipped, so the
     * handler never receives the same listener twice for one key. New keys are added to the
     * recorded set so that removeModelListeners later deregisters them as well.
     */
    public synchronized void addModelListeners(ModelKey modelKey, User user, Set<NotificationKey> notificationKeys) {
        CacheKey key = new CacheKey(modelKey, user.getObjectID());
        ModelListener modelListener = modelListeners.get(key);
        Set<NotificationKey> previousKeys = registeredNotificationKeys.get(key);
        NotificationHandler handler = NotificationHandler.getInstance(modelKey);
        for(NotificationKey k : notificationKeys) {
            if(!previousKeys.contains(k)) {
                handler.addModelListener(k, modelListener);
                previousKeys.add(k);
            }
        }
    }

    @Override
    protected void executeStart() {
        SessionManager.instance().addListener(sessionListener);
    }

    @Override
    protected void executePrepareStop() {
        SessionManager.instance().removeListener(sessionListener);
    }

    @Override
    protected void executeStop() {
        // Iterates over a copy because removeModelListeners removes entries from modelListeners
        // during the loop. Iterating the live key set would throw ConcurrentModificationException.
        for (CacheKey key : new HashSet<>(modelListeners.keySet())) {
            removeModelListeners(key, key.modelKey);
        }
        modelListeners.clear();
        registeredNotificationKeys.clear();
    }

    /**
     * Callers check for an existing entry first; calling this for a key that is already present
     * would replace the map entries while the old listener stayed registered with the handler.
     */
    private synchronized BIIntegrationModelListener createModelListener(CacheKey cacheKey, ModelKey modelKey) {
        BIIntegrationModelListener biIntegrationModelListener = new BIIntegrationModelListener(cacheKey);
        NotificationHandler handler = NotificationHandler.getInstance(modelKey);
        for(NotificationKey k : cacheNotificationKeys) {
            handler.addModelListener(k, biIntegrationModelListener);
        }
        // Stores a mutable copy because Set.of returns an immutable set, and addModelListeners
        // adds to the recorded set.
        registeredNotificationKeys.put(cacheKey, new HashSet<>(cacheNotificationKeys));
        modelListeners.put(cacheKey, biIntegrationModelListener);
        return biIntegrationModelListener;
    }

    /**
     * Precondition: an entry exists for cacheKey. The handler must be the one for the same model
     * the listener was registered with, which is why the caller passes that model key in.
     */
    private synchronized void removeModelListeners(CacheKey cacheKey, ModelKey modelKey) {
        ModelListener listener = modelListeners.get(cacheKey);
        Set<NotificationKey> previousKeys = registeredNotificationKeys.get(cacheKey);
        NotificationHandler handler = NotificationHandler.getInstance(modelKey);
        for(NotificationKey k : previousKeys) {
            handler.removeModelListener(k, listener);
        }
        registeredNotificationKeys.remove(cacheKey);
        modelListeners.remove(cacheKey);
    }

    /**
     * Only keys with a positive user id get a listener. A second session for the same model and
     * user finds the existing entry and reuses its cache.
     */
    private synchronized void onSessionAdded(DatabaseUserSession session) {
        CacheKey newKey = new CacheKey(session);
        if(newKey.isValid() && !modelListeners.containsKey(newKey)) {
            createModelListener(newKey, session.getModelKey());
        }
    }

    /**
     * Keeps the cache while SessionManager still lists any session for the same model and user.
     * For example, with two sessions open, closing one leaves a count of 1 and nothing is removed.
     * Teardown happens only at a count of zero and only if a listener exists.
     */
    private synchronized void onSessionRemoved(DatabaseUserSession session) {
        // find and count remaining sessions for this model with the same userId.
        long remaining = IteratorUtil.getIterationCount(SessionManager.instance().getDatabaseUserSessions(session.getModelKey(), session.getSessionUser().getObjectID()));
        if(remaining > 0) {
            return;
        }
        CacheKey removedKey = new CacheKey(session);
        if(removedKey.isValid() && modelListeners.containsKey(removedKey)) {
            removeModelListeners(removedKey, session.getModelKey());
        }
    }

    /**
     * Map identity is the model key plus the user id only. The locale id is mutable state carried
     * along, and because equals and hashCode ignore it, changing it never disturbs a map lookup.
     */
    private static final class CacheKey {
        private final ModelKey modelKey;
        private final long userId;
        /** Object ID of the user's model locale, null if unknown. */
        private Long modelLocaleId;

        /**
         * This constructor also resolves the user's current locale id, which may open a read
         * access on the session.
         */
        private CacheKey(DatabaseUserSession session) {
            this.modelKey = session.getModelKey();
            this.userId = session.getSessionUser().getObjectID();
            this.initModelLocale(session);
        }

        private CacheKey(ModelKey modelKey, long userId) {
            this.modelKey = modelKey;
            this.userId = userId;
            this.modelLocaleId = null;
        }

        /**
         * A user id of zero or less counts as no user. Session events ignore such keys.
         */
        private boolean isValid() {
            return this.userId > 0;
        }

        /**
         * If a database access is already running on this thread's path, the locale is read
         * directly. Otherwise the read runs inside a read access executed by the session. If any
         * of the three caught exceptions occurs, the id is left null and no error is raised.
         */
        private void initModelLocale(DatabaseUserSession session) {
            if (this.isValid()) {
                if (DatabaseAccess.isInProgress()) {
                    this.loadModelLocaleId();
                } else {
                    SarahReadAccess readAccess = new SarahReadAccess(session.getSessionUser().getAnonymousUser(),
                            "doInitModelLocaleOIDInModelAccess") {
                        public void execute() {
                            OLAPCacheController.CacheKey.this.loadModelLocaleId();
                        }
                    };

                    try {
                        session.execute(readAccess);
                    } catch (DatabaseAccessException | TimeoutException | DatabaseException ex) {
                        this.modelLocaleId = null;
                    }
                }
            }
        }

        /**
         * The result is null when the model root is not yet initialized or when the user has no
         * model locale. Otherwise it is that locale's object id.
         */
        private void loadModelLocaleId() {
            if (ModelRoot.isModelInitialized()) {
                ModelLocaleHolder modelLocale =
                        ((User)IdentifiableManager.current().getIdentifiableThrowRuntimeException(this.userId)).getModelLocale();
                if (modelLocale == null) {
                    this.modelLocaleId = null;
                } else {
                    this.modelLocaleId = modelLocale.getObjectID();
                }
            } else {
                this.modelLocaleId = null;
            }
        }

        private Long getModelLocaleId() {
            return this.modelLocaleId;
        }

        /**
         * The listener calls this after it sees a locale change, so that later edit events compare
         * against the new value.
         */
        private void setModelLocaleId(Long modelLocaleId) {
            this.modelLocaleId = modelLocaleId;
        }

        /**
         * Compares only the user id and the model key, matching hashCode below.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                OLAPCacheController.CacheKey cacheKey = (OLAPCacheController.CacheKey)o;
                return this.userId == cacheKey.userId && Objects.equals(this.modelKey, cacheKey.modelKey);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int result = this.modelKey != null ? this.modelKey.hashCode() : 0;
            // Folds the 64-bit user id into an int by XORing its high and low halves. This is the
            // same mixing that Long.hashCode uses.
            result = 31 * result + (int)(this.userId ^ this.userId >>> 32);
            return result;
        }

    }

    /**
     * Connects handler notifications to a single cache and filters edit events on users before
     * they reach it.
     */
    private static final class BIIntegrationModelListener implements ModelListener {
        private final CacheKey cacheKey;

        private BIIntegrationModelListener(CacheKey cacheKey) {
            this.cacheKey = cacheKey;
        }


        /**
         * Created together with the listener, so the cache lives exactly as long as the listener's
         * map entry and is shared by every session of the pair.
         */
        private final OLAPCache cache = new LNOLAPCache();

        /**
         * An edit event under the user key is forwarded only if it concerns this cache's own user
         * and that user's locale id differs from the remembered one. For example, if the
         * remembered id is 5, an edit that leaves it at 5 is dropped, and an edit that sets it to
         * 9 stores 9 and is forwarded. Events under other keys, and user-key events that are not
         * edit events, are always forwarded.
         */
        public void modelChanged(ModelEvent event) {
            ModelLocaleHolder modelLocale;
            if (event.getNotificationKey().equals(OLAPCacheController.USER_NOTIFICATION_KEY) && event instanceof IdentifiableEditEvent) {
                UserElement identifiable = (UserElement) ((IdentifiableEditEvent)event).getIdentifiable();
                // Returns early for user elements that are not User instances and for users other
                // than the one in the cache key.
                if (!((Object) identifiable instanceof User) || ((User) (Object) identifiable).getObjectID() != this.cacheKey.userId) {
                    return;
                }

                modelLocale = ((User) (Object) identifiable).getModelLocale();
                Long modelLocaleId = modelLocale == null ? null : modelLocale.getObjectID();
                if (!Util.equals(this.cacheKey.getModelLocaleId(), modelLocaleId)) {
                    this.cacheKey.setModelLocaleId(modelLocaleId);
                    this.cache.modelChanged(event);
                }
            } else {
                this.cache.modelChanged(event);
            }
        }

        @NotNull
        public String getModelListenerName() {
            // The name includes only the user id, so listeners for the same user on different
            // models share one name.
            return "BIIntegration for user " + this.cacheKey.userId;
        }
    }

}
