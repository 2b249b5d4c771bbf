/*
 * Runs database work on behalf of an actor and hands the results back to it. Read and write
 * callables are wrapped so that, inside the transaction, the user's UI language, document locale
 * and number and date formats are applied. scheduleDatabaseAccess then runs them on the request
 * thread pool with the session's security manager, the session thread registration, and the model
 * locale and UI language taken from the actor's avatar. Each outcome completes a pending promise
 * through runInActor, so promise completion happens inside the actor. The session is looked up by
 * sessionID on every call. Subclasses supply convert and, optionally, notification keys used by
 * registerListeners.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.collection.list.IList;
import com.calnolio.document.locale.LanguageTag;
import com.calnolio.document.locale.Locale;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.category.UniqueLock;
import com.calnolio.fi_api.common.DeletionFailureReason;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.document.MediaDocumentToComponentConverter;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.ModelListener;
import com.calnolio.sarah.server.communication.ServletExceptionUtil;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.threading.SarahRequestThreadPool;
import com.calnolio.user.database.model.ModelLocaleChangeEvent;
import com.calnolio.user.database.model.ModelLocaleChangeNotificationKey;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.WriteAccess;
import ln.imdb.locking.LockOwner;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * base class for accesses that run database operations on behalf of an actor
 * and report their results back into the actor
 */
public abstract class AbstractActorAccess<T> implements ModelListener {
    /**
     * Source of the avatar's locale properties and the target that every promise completion is
     * posted to.
     */
    @NotNull
    private final Actor actor;
    @NotNull
    protected final String name;
    /**
     * Only the ID is kept. Each access resolves the LNFCSession again through SessionManager, and
     * requireNonNull throws if that session is gone.
     */
    @NotNull
    protected final String sessionID;

    public static final ModelLocaleChangeNotificationKey MODEL_LOCALE_CHANGE_NOTIFICATION_KEY = new ModelLocaleChangeNotificationKey("modelLocaleChange");

    @SuppressWarnings("unused")
    protected AbstractActorAccess(@NotNull Actor actor, @NotNull String name, @NotNull String sessionID) {
        this.actor = actor;
        this.name = name;
        this.sessionID = sessionID;
    }

    /**
     * The access name is the enum constant's name, for example the result of type.name().
     */
    protected AbstractActorAccess(@NotNull AccessRegistry.Type type, @NotNull String sessionID, @NotNull Actor actor) {
        this(actor, type.name(), sessionID);
    }


    /**
     * utility method to attempt identifiable deletion
     *
     * @param identifiable identifiable to be deleted
     */
    public static void deleteIdentifiable(Identifiable identifiable) {
        // When rejecting reasons are present, deletion is refused. They are converted to
        // components inside an ActorRuntimeException, whose failure scheduleDatabaseAccess passes
        // to the actor unchanged if it surfaces as the cause of a DatabaseAccessException.
        final Optional mainNodes = identifiable.getKillRejectingReasons();
        if (mainNodes.isPresent()) {
            throw new ActorRuntimeException(Failure.ofReason(DeletionFailureReason.of(MediaDocumentToComponentConverter.convert((Iterable) mainNodes.get())),
                    "Could not delete identifiable " + identifiable.getObjectID() + "!"
            ));
        }

        // Reached only when no rejecting reason exists.
        identifiable.deleteOnUserActionRequest();
    }


    /**
     * executes some code that manipulates actor state in a thread safe manner
     *
     * @param runnable code that handles and modifies state of the actor
     */
    public final void runInActor(Runnable runnable) {
        assert actor != null : "actor needs to be initialized before this class can be used, see setActor";
        // Hands the runnable to the actor instead of running it here, so pool threads never touch
        // actor state directly.
        actor.postRunnable(runnable);
    }

    /**
     * @param identifiable identifiable from database
     * @return converted object
     */
    public abstract @NotNull T convert(@NotNull Identifiable identifiable);

    public final void registerListeners(NotificationHandler notificationHandler) {
        // With the default empty key list, nothing is registered unless a subclass overrides
        // getNotificationKeys.
        getNotificationKeys().forEach(nkey -> {
            notificationHandler.addModelListener(nkey, this);
        });
    }

    public final void deregisterListeners(NotificationHandler notificationHandler) {
        // Removal is by listener across all keys, so it does not depend on getNotificationKeys
        // returning the same list as at registration.
        notificationHandler.removeForAllNotificationKeys(this);
    }


    public static UILanguageTag convert(LanguageTag languageTag) {
        // Only these exact strings match. Any other tag, such as "de_AT" or "en_US", falls through
        // to ENGLISH, while "de_DE" gives GERMAN.
        switch (languageTag.value) {

            case "zh_CN":
                return UILanguageTag.CHINESE;
            case "de_DE":
                return UILanguageTag.GERMAN;
            case "nl_NL":
                return UILanguageTag.DUTCH;
            case "es_ES":
                return UILanguageTag.SPANISH;
            case "ru_RU":
                return UILanguageTag.RUSSIAN;
            case "fr_FR":
                return UILanguageTag.FRENCH;
            default:
                return UILanguageTag.ENGLISH;
        }
    }

    @NotNull
    public String getModelListenerName() {
        // The actor's string form is included so that listeners of different actors can be told
        // apart.
        return this.getClass().getSimpleName() + " for " + actor;
    }


    protected final <S> Promise<S> executeWriteAccess(String identifier, Callable<S> callable) {
        // The callable is wrapped before scheduling, so the user context is applied inside the
        // transaction.
        final SarahWriteAccess sarahWriteAccess = SarahWriteAccess.createSarahWriteAccess(getAnonymousUserIdFromSession(), identifier, wrapCallableWithUserContext(callable));
        return scheduleDatabaseAccess(sarahWriteAccess);
    }

    protected final Promise<Void> executeWriteAccess(String identifier, DatabaseAccess.Executable executable) {
        return scheduleDatabaseAccess(SarahWriteAccess.createSarahWriteAccess(getAnonymousUserIdFromSession(), identifier, wrapExecutableWithUserContext(executable))).asVoid();
    }

    protected final Promise<Void> executeWriteAccess(String identifier, UniqueLock uniqueLock, DatabaseAccess.Executable executable) {
        // The lock owner combines the session user's name with the lock's UUID string, and the
        // priority is NORMAL. The other write overloads pass no lock owner.
        final LockOwner lockOwner =  LockOwner.createIdentifierLockOwner(getSessionUserName(), uniqueLock.uuid.toString());
        return scheduleDatabaseAccess(SarahWriteAccess.createSarahWriteAccess(getAnonymousUserIdFromSession(), identifier, WriteTransaction.ExecutionPriority.NORMAL, lockOwner, wrapExecutableWithUserContext(executable))).asVoid();
    }

    /**
     * Runs on the calling thread instead of the pool. The thread is registered with the session
     * only for this call and deregistered in finally, even on failure. No locale, security manager
     * or user context is applied, exceptions reach the caller, and the result cast to E is
     * unchecked.
     */
    protected final <E> E executeDatabaseAccessWithResult(DatabaseAccess databaseAccess) throws DatabaseAccessException, DatabaseException, TimeoutException {
        final LNFCSession session = Objects.requireNonNull(
                (LNFCSession) SessionManager.instance().getSession(this.sessionID)
        );

        SessionManager.instance().registerCurrentThread(session);
        try {
            return (E) session.execute(databaseAccess);
        } finally {
            SessionManager.instance().deregisterCurrentThread(session);
        }
    }

    /**
     * schedules a read access that executes {@code callable} in the context of the session user.
     *
     * @param identifier identifier of the access
     * @param callable   code that is executed
     * @return promise that is completed in the actor with the result of {@code callable}
     */
    protected final <S> Promise<S> executeReadAccess(String identifier, Callable<S> callable) {
        return scheduleDatabaseAccess(SarahReadAccess.createSarahReadAccess(getAnonymousUserIdFromSession(), identifier, wrapCallableWithUserContext(callable)));
    }

    /**
     * Calls the callable immediately on the current thread. Any exception becomes a failed
     * ObservePromise, translated by the same handler chain that scheduled accesses use.
     */
    protected final <S extends RCollection> ObservePromise<S> observe(Callable<S> callable) {
        try {
            return ObservePromise.of(callable.call());
        } catch (Exception e) {
            return ObservePromise.failed(ExceptionHandler.defaultChain(actor).translateToFailure(e));
        }
    }

    protected String getAnonymousUserIdFromSession() {
        return Objects.requireNonNull(
                (LNFCSession) SessionManager.instance().getSession(this.sessionID)
        ).getSessionUser().getAnonymousUser();
    }


    protected static boolean isModelLocaleChangeEvent(@NotNull final ModelEvent evt) {
        return evt instanceof ModelLocaleChangeEvent;
    }


    /**
     * checks whether the event belongs to the user of this session
     *
     * @param evt ModelLocaleChangedEvent
     * @return true if the event's session user is the user of this session
     */
    protected boolean isRelevantForCurrentUser(final ModelEvent evt) {
        // The cast is unconditional, so callers must first confirm the event with
        // isModelLocaleChangeEvent or face a ClassCastException.
        final ModelLocaleChangeEvent modelLocaleChangeEvent = (ModelLocaleChangeEvent) evt;
        return Util.equals(modelLocaleChangeEvent.getSessionUserName(), getSessionUserName());
    }


    /**
     * utility method that deletes identifiables if possible
     *
     * @param id identifiable that needs to be deleted. Should be in the current database context.
     * @throws IdentifiableNotFoundException if identifiable with this id is not found in database
     */
    protected final void deleteIdentifiable(Ref id) throws IdentifiableNotFoundException {
        // Resolves the oid through the current IdentifiableManager, so this must run inside a
        // database access. An unknown oid throws IdentifiableNotFoundException.
        final Identifiable identifiable = IdentifiableManager.current().getIdentifiable(id.oid);

        final Optional mainNodes = identifiable.getKillRejectingReasons();
        if (mainNodes.isPresent()) {
            // Unlike the static variant, the message uses the Ref's string form rather than the
            // object ID.
            throw new ActorRuntimeException(Failure.ofReason(DeletionFailureReason.of(MediaDocumentToComponentConverter.convert((Iterable) mainNodes.get())),
                    "Could not delete identifiable " + id + "!"
            ));
        }

        identifiable.deleteOnUserActionRequest();
    }


    /**
     * Method to be overwritten to get the desired notification keys. Per default there are no notification keys to listen on.
     *
     * @return notification keys
     */
    protected IList<NotificationKey> getNotificationKeys() {
        return IList.of();
    }


    private String getSessionUserName() {
        return Objects.requireNonNull(
                (LNFCSession) SessionManager.instance().getSession(this.sessionID)
        ).getSessionUser().getName();
    }


    /**
     * Returns at once with a pending promise. The work itself is queued on SarahRequestThreadPool,
     * and the promise is completed later through the actor.
     */
    private <S> Promise<S> scheduleDatabaseAccess(DatabaseAccess databaseAccess) {
        assert actor != null : "actor needs to be initialized before this class can be used, see setActor";

        // Avatar properties are read here, before scheduling, so the pool thread uses the values
        // captured at call time.
        final Avatar avatar = actor.getCurrentAvatar();
        final String userLocaleKey;
        if (avatar != null && avatar.has(FiBasisActorApi.modelLocaleProperty())) {
            userLocaleKey = avatar.get(FiBasisActorApi.modelLocaleProperty()).value;
        } else {
            // Used when there is no avatar or the avatar lacks the model locale property.
            userLocaleKey = "____ global_key___";
        }

        //set uiLocale
        final LanguageTag languageTag;
        if (avatar != null && avatar.has(FiBasisActorApi.languageProperty())) {
            languageTag = (LanguageTag) avatar.get(FiBasisActorApi.languageProperty());
        } else {
            // A null tag leaves the pool thread's UI language untouched in the task. Wrapped
            // callables still set it from the user in applyUserContext.
            languageTag = null;
        }
        final ExceptionHandler handler = ExceptionHandler.defaultChain(actor);
        final LNFCSession session = Objects.requireNonNull(
                (LNFCSession) SessionManager.instance().getSession(this.sessionID)
        );


        // The promise is created before scheduling so it can be returned immediately and completed
        // from the pool task.
        final PendingPromise<S> promise = actor.promisePending();
        SarahRequestThreadPool.getInstance().schedule(() -> {


            // The session's security manager is attached only when the thread does not already
            // carry a UserSecurityManager.
            if (!(com.calnolio.permission.SecurityManager.current() instanceof UserSecurityManager)) {
                com.calnolio.permission.SecurityManager.attachSecurityManager(session.getSecurityManager());
            }

            //register thread to SessionManager and set ModelLocale
            SessionManager.instance().registerCurrentThread(session);
            // Set before execute so that model-locale-dependent work in the access sees the
            // avatar's key.
            ModelLocaleManager.setThreadModelLocaleKey(userLocaleKey);

            //set uiLocale
            if (languageTag != null) {
                UILocaleManager.setThreadUILanguage(convert(languageTag));
            }

            try {
                final S result = (S) session.execute(databaseAccess);
                if (databaseAccess instanceof WriteAccess) {
                    // Only write accesses notify the sessions of this model key, and reads trigger
                    // no notification.
                    SessionManager.instance().notifyLNFCSessions(session.getModelKey());
                }

                // Completion is posted to the actor, so promise callbacks run there rather than on
                // the pool thread.
                runInActor(() -> promise.ok(result));

            } catch (DatabaseAccessException e) {
                //unwrap the cause; an ActorRuntimeException already carries its failure
                final Throwable cause = ServletExceptionUtil.getCause(e);
                final Failure failure;
                // An ActorRuntimeException's failure, such as the DeletionFailureReason from
                // deleteIdentifiable, is kept as is. Any other cause goes through the handler
                // chain.
                if (cause instanceof ActorRuntimeException) {
                    failure = ((ActorRuntimeException) cause).failure();
                } else {
                    failure = Objects.requireNonNull(handler.translateToFailure(cause));
                }
                runInActor(() -> promise.fail(Objects.requireNonNull(failure)));
            } catch (Throwable e) {
                // Catches anything not wrapped in DatabaseAccessException, including errors. The
                // requireNonNull sits inside the posted lambda, so a null translation fails there
                // on the actor.
                Failure failure = handler.translateToFailure(e);
                runInActor(() -> promise.fail(Objects.requireNonNull(failure)));
            } finally {
                // Deregistration happens on every path, so the pooled thread does not stay bound
                // to this session.
                SessionManager.instance().deregisterCurrentThread(session);
            }
        });

        return promise;
    }


    private DatabaseAccess.Executable wrapExecutableWithUserContext(DatabaseAccess.Executable executable) {
        return () -> {
            // The context is applied inside the transaction, where UserModel.currentUser is
            // available. The Locale is cleared in finally, even when execute throws.
            applyUserContext();
            try {
                executable.execute();
            } finally {
                clearThreadLocale();
            }
        };
    }


    private Callable<?> wrapCallableWithUserContext(Callable<?> callable) {
        return () -> {
            // Same as the executable wrapper, except that the callable's result is returned
            // through the finally block.
            applyUserContext();

            try {
                return callable.call();
            } finally {
                clearThreadLocale();
            }
        };
    }

    private void applyUserContext() {
        final User user = UserModel.currentUser();
        // Requires a transaction running in a user context. A null user trips the assertion when
        // assertions are enabled.
        assert (user != null) : "needs to be called from a transaction that runs a user context";

        UILocaleManager.setThreadUILanguage(user.getUILanguage());
        // The document Locale is derived from the UI language's locale tag. Any registration error
        // is rethrown as IllegalStateException.
        Locale.registerToThread(Locale.of(user.getUILanguage().getUILocale().getDocumentLanguageTag()), e -> {
            throw new IllegalStateException(e);
        });
        UILocaleManager.setThreadUINumberFormat(user.getUINumberFormat());
        UILocaleManager.setThreadUINegativeNumberFormat(user.getUINegativeNumberFormat());
        UILocaleManager.setThreadUIDateFormat(user.getUIDateFormat());
    }

    private void clearThreadLocale() {
        // Removes only the Locale registered in applyUserContext. The UILocaleManager values set
        // there are not reset here.
        Locale.clearFromThread();
    }
}
