/*
 * Creates a planning time level, either empty or as a copy of a source time level, for one user
 * session. run first creates and initialises the level in a write access, with a
 * ValidatableCollector registered as event callback during creation, and then synchronizes it. It
 * then copies the source's journals when there is a positive source OID and a copy option other
 * than NONE, using batches from 15 journals upward. If an abort or a failure occurs after the
 * level exists, the level is deleted again through killTimeLevel, and in every case the collector
 * marks its collected objects valid again at the end.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.base.sugar.Checks;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.shared.datamodel.EventCallbackValidatable;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.communication.framework.servlet.ServletManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBEHandler;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.shared.TimeLevelCopyOption;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.imdb.DatabaseAccess;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

final class PlanningTimeLevelCreator {
    private static final int PARALLEL_THRESHOLD = 15;
    private final CalnoLioDatabaseUserSession session;
    private final NameAndAttributes name;
    private final Map<String, Object> attributeValues;
    private final MonthRange monthRange;
    private final TimeLevelCopyOption copyOption;
    private final long sourceTimeLevelOID;
    private final long parentOID;
    private final boolean force;

    /**
     * Accepts only a positive source OID with a copy option other than NONE; for example, source
     * OID 0 is rejected here and also by createEmpty.
     */
    static PlanningTimeLevelCreator createCopy(@NotNull CalnoLioDatabaseUserSession session, @NotNull CreateTimeLevelParameter parameter) {
        Checks.checkArgument(parameter.getSourceTimeLevelOID() > 0L);
        Checks.checkArgument(parameter.getTimeLevelCopyOption() != TimeLevelCopyOption.NONE);
        return new PlanningTimeLevelCreator(session, parameter);
    }

    /**
     * Accepts only a negative source OID with the copy option NONE, so needsJournalCopy is false
     * for every level created through here.
     */
    static PlanningTimeLevelCreator createEmpty(@NotNull CalnoLioDatabaseUserSession session, @NotNull CreateTimeLevelParameter parameter) {
        Checks.checkArgument(parameter.getSourceTimeLevelOID() < 0L);
        Checks.checkArgument(parameter.getTimeLevelCopyOption() == TimeLevelCopyOption.NONE);
        return new PlanningTimeLevelCreator(session, parameter);
    }

    private PlanningTimeLevelCreator(CalnoLioDatabaseUserSession session, CreateTimeLevelParameter parameter) {
        this.session = session;
        this.name = parameter.getName();
        this.attributeValues = parameter.getAttributeValueMap();
        this.monthRange = LisaTimeUtil.toMonthRange(parameter.getMonthInterval());
        this.copyOption = parameter.getTimeLevelCopyOption();
        this.sourceTimeLevelOID = parameter.getSourceTimeLevelOID();
        this.parentOID = parameter.getParentOID();
        this.force = parameter.isForce();
    }

    /**
     * Returns the new level's OID, -1 when the user aborted (with the level deleted again), or
     * throws a ServerAccessException after deleting any level already created.
     */
    long run() throws ServerAccessException {
        // Stays 0 until createTimeLevel returns, so the general catch can tell whether there is a
        // level to delete.
        long planningTimeLevelOID = 0L;
        PlanningTimeLevelCreator.ValidatableCollector collector = new PlanningTimeLevelCreator.ValidatableCollector();

        long result;
        try {
            planningTimeLevelOID = this.createTimeLevel(collector);
            // createTimeLevel returns -1 when synchronization was aborted and it has already
            // deleted the level, so no journals are copied and run returns -1.
            if (planningTimeLevelOID > 0L && this.needsJournalCopy()) {
                TimeLevelCopier copier = new TimeLevelCopier(this.copyOption, this.session);
                long[] sourceJournalOIDs = this.getSourceJournalOIDs();
                // For example, 20 source journals are copied in batches, while 14 go through
                // copyJournals2.
                if (sourceJournalOIDs.length >= 15) {
                    copier.copyJournalsInBatches(planningTimeLevelOID, this.sourceTimeLevelOID, sourceJournalOIDs, collector);
                } else {
                    copier.copyJournals2(planningTimeLevelOID, this.sourceTimeLevelOID, sourceJournalOIDs, collector);
                }
            }

            result = planningTimeLevelOID;
        } catch (UserAbortedException e) {
            // An abort can only come from reading or copying journals, which run only after a
            // positive OID was assigned, so there is always a level to delete here.
            this.killTimeLevel(planningTimeLevelOID);
            result = -1L;
            return result;
        } catch (Exception e) {
            if (planningTimeLevelOID > 0L) {
                this.killTimeLevel(planningTimeLevelOID);
            }
            // A NullPointerException or IllegalStateException from createTimeLevel also ends up
            // here, wrapped like any other failure.
            throw new ServerAccessException(e);
        } finally {
            // Runs on success, abort and failure alike, so no collected object is left marked
            // invalid.
            collector.markAllValid();
        }

        return result;
    }

    private boolean needsJournalCopy() {
        if (this.sourceTimeLevelOID <= 0L) {
            return false;
        } else if (this.copyOption == TimeLevelCopyOption.NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Works in two steps: a write access that creates and initialises the level, then a separate
     * synchronization whose follow-up write transaction creates the cancellation business event. A
     * failed or aborted synchronization deletes the level.
     */
    private long createTimeLevel(final EventCallback eventCallback) throws ServerAccessException {
        this.session.statusChanged(new Status("KEY_TimeLevelCopy", UIText.textDE("Plan-Datenebene '%1' anlegen").param("%1", this.name).build(), 1, 1, UIText.textDE("Plan-Datenebene '%1' anlegen").param("%1", this.name).build()));
        String activityName = this.getClass().getSimpleName() + ".instantiatePlanningTimeLevel.create(" + this.sourceTimeLevelOID + ", " + this.name + ", " + this.monthRange + ")";
        SarahWriteAccess sarahWriteAccess = new SarahWriteAccess(this.getAnonymousUserName(), activityName, WriteTransaction.ExecutionPriority.NORMAL) {
            protected void execute() {
                // The collector is registered only while the level itself is created; the callback
                // is reset to null before initialisation.
                PlanningTimeLevelCreator.this.registerCallback(eventCallback);
                PlanningTimeLevel timeLevel = PlanningTimeLevel.createPlanningTimeLevel(PlanningTimeLevelCreator.this.monthRange, PlanningTimeLevelCreator.this.name, PlanningTimeLevelCreator.this.force, PlanningTimeLevelCreator.this.parentOID, PlanningTimeLevelCreator.this.sourceTimeLevelOID);
                long planningTimeLevelOID = timeLevel.getObjectID();
                PlanningTimeLevelCreator.this.registerCallback((EventCallback)null);
                PlanningTimeLevel.initPlanningTimeLevel(timeLevel, PlanningTimeLevelCreator.this.sourceTimeLevelOID, PlanningTimeLevelCreator.this.attributeValues, PlanningTimeLevelCreator.this.getSessionUserName());
                this.setResult(planningTimeLevelOID);
            }
        };

        long result;
        try {
            // A null result makes requireNonNull throw here, before the level OID reaches run.
            result = (Long) Objects.requireNonNull(DatabaseAccessExecutor2.executeAccess(this.session, sarahWriteAccess));
        } catch (UserAbortedException e) {
            // An abort reported for the creation access is treated as impossible; run then wraps
            // the IllegalStateException in a ServerAccessException.
            throw new IllegalStateException("Cannot be aborted!");
        }

        try {
            // Passed to the synchronization as its follow-up write transaction, so the
            // cancellation event for the new level is created after syncing.
            Runnable createCancellationBE = () -> {
                CancellationBEHandler.createCancellationBEForNewTimeLevel(this.sourceTimeLevelOID, result);
            };
            TimeLevelSyncServletImpl.synchronizeTimeLevel(this.session, result, false, "KEY_TimeLevelCopy", null, Optional.of(createCancellationBE));
        } catch (UserAbortedException e) {
            // After deleting the level, -1 tells run to skip the journal copy and return -1.
            this.killTimeLevel(result);
            return -1L;
        } catch (Exception e) {
            this.killTimeLevel(result);
            // run's own OID is still 0 when this rethrow reaches it, so the level is not deleted a
            // second time.
            throw e;
        }

        return result;
    }

    private long[] getSourceJournalOIDs() throws ServerAccessException, UserAbortedException {
        SarahReadAccess readAccess = new SarahReadAccess(this.getAnonymousUserName(), this.getClass().getName() + ".getSourceTimeLevelJournalOIDs") {
            public void execute() {
                // Loads the source level by sourceTimeLevelOID and returns its journal OIDs as a
                // long array.
                PlanningTimeLevel timeLevel = (PlanningTimeLevel)IdentifiableManager.current().getIdentifiableThrowRuntimeException(PlanningTimeLevelCreator.this.sourceTimeLevelOID);
                this.setResult(PlanningTimeLevel.getJournalOIDs(timeLevel));
            }
        };
        return (long[])DatabaseAccessExecutor2.executeAccess(this.session, readAccess);
    }

    private void killTimeLevel(final long targetTimeLevelOID) throws ServerAccessException {
        // The abort state is reset, and cancellation is disabled inside the transaction, because
        // this runs right after an abort or failure and the deletion still has to complete.
        ServletManager.resetAbortState();
        SarahWriteAccess killAccess = new SarahWriteAccess(this.getAnonymousUserName(), this.getClass().getSimpleName() + ".killTimeLevel", WriteTransaction.ExecutionPriority.HIGH) {
            protected void execute() {
                try {
                    Transaction.current().setContext(Transaction.current(), PlanningTimeLevel.CREATE_PLANNING_TIME_LEVEL_CONTEXT, true);
                    this.getTxn().disableCancellation();
                    // A level that is already deleted is left alone, so a second kill of the same
                    // OID does nothing.
                    if (IdentifiableManager.current().isDeleted(targetTimeLevelOID)) {
                        return;
                    }

                    PlanningTimeLevel timeLevel = (PlanningTimeLevel)IdentifiableManager.current().getIdentifiableThrowRuntimeException(targetTimeLevelOID);
                    UIText statusText = UIText.textDE("Plan-Datenebene '%1' anlegen").param("%1", timeLevel.getName()).build();
                    PlanningTimeLevelCreator.this.session.statusChanged(new Status("KEY_TimeLevelCopy", statusText, 1, 1, UIText.DE("Die neu angelegte Plan-Datenebene wird gelöscht")));
                    timeLevel.killAnyway();
                    PlanningTimeLevelCreator.this.session.statusChanged(new Status("KEY_TimeLevelCopy", statusText, (byte) 2));
                } finally {
                    // The creation context is removed in finally, so it is cleared on the early
                    // return and on failure as well.
                    Transaction.current().removeContext(Transaction.current(), PlanningTimeLevel.CREATE_PLANNING_TIME_LEVEL_CONTEXT);
                }

            }
        };

        try {
            DatabaseAccessExecutor2.executeAccess(this.session, killAccess);
        } catch (UserAbortedException e) {
            throw new IllegalStateException("Cannot be aborted!");
        }
    }

    /**
     * Uses DatabaseAccess.current(), so this only works while a database access is executing;
     * passing null removes the callback.
     */
    private void registerCallback(EventCallback eventCallback) {
        ModelKey modelKey = this.session.getModelKey();
        DatabaseAccess access = DatabaseAccess.current();
        NotificationHandler.getInstance(modelKey).setEventCallback(access, eventCallback);
    }

    /**
     * Database accesses run under the anonymous user, while initPlanningTimeLevel receives the
     * real session user name.
     */
    private String getAnonymousUserName() {
        return this.session.getSessionUser().getAnonymousUser();
    }

    private String getSessionUserName() {
        return this.session.getSessionUser().getName();
    }

    /**
     * Collects the objects reported during creation and marks each one invalid as it is added;
     * markAllValid sets them valid again and empties the set. The other two callback methods do
     * nothing, and the HashSet keeps a repeated object only once.
     */
    private static class ValidatableCollector implements EventCallback {
        private final Set<EventCallbackValidatable> validatables;

        private ValidatableCollector() {
            this.validatables = new HashSet();
        }

        public void updateCompleted(EventCallbackValidatable affectedObject) {
        }

        public void databaseAccessCommitted() {
        }

        public void add(EventCallbackValidatable validatable) {
            validatable.setValid(false);
            this.validatables.add(validatable);
        }

        public boolean isEmpty() {
            return this.validatables.isEmpty();
        }

        void markAllValid() {
            Iterator iterator = this.validatables.iterator();

            while(iterator.hasNext()) {
                EventCallbackValidatable validatable = (EventCallbackValidatable)iterator.next();
                validatable.setValid(true);
            }

            // Clearing the set makes a second call do nothing.
            this.validatables.clear();
        }
    }
}
