/*
 * Queues at most one revalidation of value-dependent business events per database access, keyed by
 * the class's simple name, and runs it after that access ends. On success it clears the error
 * reasons on the journal-recalculation-failed state. A circular reference or a missing audit trail
 * is instead recorded on that state through a separate write access handed to the thread pool, and
 * the exception is rethrown. Any other runtime exception is reported to the session as a status
 * when a session exists, then rethrown.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.audittrail.NoAuditTrailException;
import com.calnolio.summa.shared.StateType;

import ln.base_concurrency.ThreadPool;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.Nullable;

/**
 * Revalidates value dependent business events once the current database access has finished.
 */
public class ValueDependentBERevalidater extends ScheduledSingleMAPostDatabaseAccessRunner {
    /**
     * May be null. It is passed to the handler's revalidate call and is the only target for error
     * status reports.
     */
    private final DatabaseUserSession session;

    public static void schedule() {
        schedule(SessionManager.currentSessionOrNull());
    }

    /**
     * Registers a runner only if none with this name exists in the current access, so the session
     * of the first call in an access wins. A non-null session that is not a DatabaseUserSession
     * fails the cast with a ClassCastException.
     */
    public static void schedule(@Nullable Session session) {
        DatabaseAccess access = DatabaseAccess.current();
        if (access.getScheduledPostDatabaseAccessRunner(ValueDependentBERevalidater.class.getSimpleName()) == null) {
            access.addScheduledPostDatabaseAccessRunner(ValueDependentBERevalidater.class.getSimpleName(),
                    new ValueDependentBERevalidater((DatabaseUserSession) session));
        }
    }

    public ValueDependentBERevalidater(@Nullable DatabaseUserSession session) {
        super(ValueDependentBERevalidater.class.getSimpleName(), false);
        this.session = session;
    }

    @Override
    public void run() {
        try {
            // The state is cleared only when revalidate returns normally; each catch below leaves
            // the recorded reasons alone.
            SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler().revalidate(false, this.session);
            clearAllStateChanges();
        }
        catch (CircleReferenceException circleReferenceException) {
            // The state change runs later on a pool thread, so it may land after the
            // IllegalUserActionException below has reached the caller.
            scheduleCircleReferenceStateChange(circleReferenceException);
            throw new IllegalUserActionException(circleReferenceException);
        }
        catch (NoAuditTrailException noAuditTrailException) {
            scheduleAuditTrailStateChange(noAuditTrailException);
            throw noAuditTrailException;
        }
        catch (RuntimeException runtimeException) {
            // Exceptions thrown from the two catches above are not caught here, because sibling
            // catch clauses do not see each other's throws. Only sessions are told; the cast
            // through Object always compiles, but it fails at runtime if the session is not an
            // LNFCSession.
            if (this.session != null) {
                ((LNFCSession) (Object) this.session).statusChanged(new Status((byte) 1, UIText.DE("Fehler bei der Neuberechnung abhängiger Geschäftsvorfälle"), UITextBlock.textDE("Bei der Neuberechnung von abhängigen Geschäftsvorfällen kam es zu folgendem Fehler:\n%1").param("%1", LNException.getMessageDataFrom(runtimeException)).build()));
            }
            throw runtimeException;
        }
    }

    /**
     * Acts on the shared journal state from getJournalState, so it clears reasons left by any
     * earlier failed run as well.
     */
    public static void clearAllStateChanges() {
        getJournalState().clearErrorReasons();
    }

    public static void scheduleCircleReferenceStateChange(final CircleReferenceException circleReferenceException) {
        // The current session and its anonymous user are read now, on the calling thread; only
        // execute() runs later, with the captured exception.
        scheduleOnThreadPool(new SarahWriteAccess(SessionManager.currentSession().getSessionUser().getAnonymousUser(), "CircleReferenceStateChanger", WriteTransaction.ExecutionPriority.NORMAL) {
            @Override
            public void execute() {
                getJournalState().addCircleReferenceReasons(circleReferenceException);
            }
        });
    }

    public static void scheduleAuditTrailStateChange(final NoAuditTrailException noAuditTrailException) {
        scheduleOnThreadPool(new SarahWriteAccess(SessionManager.currentSession().getSessionUser().getAnonymousUser(), "AuditTrailStateChanger", WriteTransaction.ExecutionPriority.NORMAL) {
            @Override
            public void execute() {
                getJournalState().addNoAuditTrailReason(noAuditTrailException);
            }
        });
    }

    /**
     * Assumes the state registered under JournalRecalculationFailed is a
     * JournalStateRecalculationFailed; any other type fails the cast.
     */
    public static JournalStateRecalculationFailed getJournalState() {
        return (JournalStateRecalculationFailed) SummaRoot.current().getStateModel().getState(StateType.JournalRecalculationFailed);
    }

    private static void scheduleOnThreadPool(final DatabaseAccess modelAccessTask) {
        // The model key is read while the current access is still available, because the runnable
        // runs later on a pool thread.
        ModelKey tempModelKey = DatabaseAccess.current().getModelKey();
        final ModelKey modelKey = tempModelKey;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(modelAccessTask);
                }
                catch (DatabaseAccessException | DatabaseException e) {
                    // A database failure is only logged, and the state change is dropped.
                    Logger.fatal(e);
                }
                catch (TimeoutException e) {
                    // retry until the task could be executed
                    ThreadPool.getInstance().schedule(this);
                }
            }
        };
        // The runnable itself is rescheduled after a timeout, with no limit on attempts.
        ThreadPool.getInstance().schedule(runnable);
    }

}
