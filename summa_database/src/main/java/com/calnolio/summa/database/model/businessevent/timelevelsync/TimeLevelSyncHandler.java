/*
 * Synchronizes a planning time level's start values, which are read from its unsynchronized
 * journals and written back as start-value business events. The multi-transaction path locks the
 * level in one write access, reads in a separate read access, and writes in a high-priority write
 * access given the same lock owner, then frees that owner's locks. The in-transaction path skips
 * locking and runs the read and write steps in the caller's transaction. Reading runs one pool
 * task per journal, and their results are collected into a map keyed by journal id, which the
 * write step consumes. Levels that cannot be synchronized are appended to the caller's list.
 */
package com.calnolio.summa.database.model.businessevent.timelevelsync;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.threading.SarahRequestThreadPool;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.PlanningStartValueSynchronizer;
import com.calnolio.summa.database.model.businessevent.StructureChangeEntryUpdateValidator;
import com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE;
import com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverSynchronizerUpdateContainer;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBEHandler;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.locking.LockOwner;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

public final class TimeLevelSyncHandler {

  private final CalnoLioDatabaseUserSession session;

  private final long timeLevelId;

  /**
   * When true, setChangeEventsEnabled does nothing, so the change event service is left as it was
   * around the write step.
   */
  private final boolean skipChangeEvents;

  /**
   * Source given to every Status this handler reports through the session.
   */
  private final String statusSource;

  /**
   * Exclusive owner named after the session user. The time level lock and the write access both
   * use it, and releaseAllLocks frees everything it holds.
   */
  private final LockOwner lockOwner;

  public TimeLevelSyncHandler(final CalnoLioDatabaseUserSession session,
                              final long timeLevelId,
                              final boolean skipChangeEvents,
                              final String statusSource) {
    this.session = session;
    this.timeLevelId = timeLevelId;
    this.skipChangeEvents = skipChangeEvents;
    this.statusSource = statusSource;

    this.lockOwner = LockOwner.createExclusiveLockOwner(this.session.getSessionUser().getName());
  }


  /**
   * The write step runs only if the read step reports the level as ready. The finally releases
   * this handler's locks even when locking, reading or writing throws, including on
   * UserAbortedException.
   */
  public void synchronizeTimeLevelMultiTxn(final List<TimeLevelTreeDataNode> notSynchronizableTimeLevels,
                                           @NotNull final Optional<Runnable> rateSync)
          throws UserAbortedException, ServerAccessException {

    // Local map that the read access fills and the later write access consumes.
    final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap = new HashMap<>();

    try {
      lockTimeLevelForSync(notSynchronizableTimeLevels);
      boolean isTimeLevelReadyForSynchronisation;
      isTimeLevelReadyForSynchronisation = readStartValues(notSynchronizableTimeLevels, journalIdToStartValueMap);
      if (isTimeLevelReadyForSynchronisation) {
        writeStartValues(rateSync, journalIdToStartValueMap, notSynchronizableTimeLevels);
      }

    } finally {
      releaseAllLocks();
    }
  }

  /**
   * For callers already inside a transaction. There is no lock, no separate access and no
   * rate-sync callback, so start values are stored without a collision time level, and reader
   * exceptions reach the caller unwrapped.
   */
  public void synchronizeTimeLevelWithinExistingTxn(final List<TimeLevelTreeDataNode> notSynchronizableTimeLevels) throws Exception {
    final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap = new HashMap<>();
    boolean isTimeLevelReadyForSynchronisation;
    isTimeLevelReadyForSynchronisation = readStartValuesInTransaction(notSynchronizableTimeLevels, journalIdToStartValueMap);
    if (isTimeLevelReadyForSynchronisation) {
      applyStartValueSynchronization(Optional.empty(), journalIdToStartValueMap, notSynchronizableTimeLevels);
    }
  }

  /**
   * Returns true only when the level was not yet synchronized, was neither archived nor closed,
   * and was marked as started and locked. An already synchronized level gives false without being
   * listed, while an archived or closed one is added to the list.
   */
  private boolean lockTimeLevelForSync(final List<TimeLevelTreeDataNode> notSynchronizableTimeLevelNames)
      throws UserAbortedException, ServerAccessException {
    return (boolean) executeAccess(new SarahWriteAccess(session.getSessionUser().getAnonymousUser(), "lock TimeLevel",
        WriteTransaction.ExecutionPriority.NORMAL) {
      @Override
      protected void execute() throws Exception {
        reportStatus(UIText.DE("Die Plan-Datenebene wird synchronisiert..."));

        PlanningTimeLevel timeLevel;
        timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelId);

        if (timeLevel.getSyncState().isSynchronized()) {
          setResult(false);
          return;
        }

        if (!timeLevel.isArchived() && !timeLevel.isClosed()) {
          timeLevel.setSynchronizationStarted();
          session.lock(timeLevel, lockOwner);
          setResult(true);
        } else {
          notSynchronizableTimeLevelNames.add(timeLevel.createTimeLevelTreeDataNode());
          setResult(false);
        }
      }
    });
  }

  private void releaseAllLocks() {
    session.unlockAll(lockOwner);
  }

  /**
   * Runs readStartValuesInTransaction in a read access named after this class and the time level
   * id, and passes its boolean result back through executeAccess.
   */
  private boolean readStartValues(final List<TimeLevelTreeDataNode> notSynchronizableTimeLevels,
                                  final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap)
          throws ServerAccessException, UserAbortedException {
    return (boolean) executeAccess(SarahReadAccess.createSarahReadAccess(
            session.getSessionUser().getAnonymousUser(),
            this.getClass().getSimpleName() + ".StartValueReader(" + timeLevelId + ")",
            () -> readStartValuesInTransaction(notSynchronizableTimeLevels, journalIdToStartValueMap)));
  }

  /**
   * The write access is given lockOwner, the owner of the time level lock taken earlier, and HIGH
   * execution priority.
   */
  private void writeStartValues(final Optional<Runnable> rateSync,
                                final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap,
                                final List<TimeLevelTreeDataNode> notSynchronizableTimeLevels)
          throws ServerAccessException, UserAbortedException {
    final String accessToken = this.getClass().getSimpleName() + ".StartValueSynchronisationWriter(" + timeLevelId + ")";
    executeAccess(SarahWriteAccess.createSarahWriteAccess(
            session.getSessionUser().getAnonymousUser(),
            accessToken, WriteTransaction.ExecutionPriority.HIGH,
            lockOwner,
            () -> applyStartValueSynchronization(rateSync, journalIdToStartValueMap, notSynchronizableTimeLevels)));
  }

  /**
   * The steps run in a fixed order: align currency rates unless the level is older, store start
   * values, run the optional rate sync, synchronize cancellations, then mark the level finished.
   * Change events stay disabled for the whole method. AccountModelEditEvent notifications are
   * suppressed only around the storing steps.
   */
  private void applyStartValueSynchronization(final Optional<Runnable> rateSync,
                                              final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap,
                                              final List<TimeLevelTreeDataNode> notSynchronizableTimeLevels) {
    LNValueStorage.disableTransientCacheForCurrentTransaction();
    setChangeEventsEnabled(false);
    try {

    reportStatus(UIText.DE("Synchronisiere Automatische Stornierung im Plan..."));

    final PlanningTimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelId);

    // Compares month ranges. A level whose range lies before the actual time level's range keeps
    // its rates, and any other level has its rates synchronized with the actual level.
    final boolean isTimeLevelOlderThenActualTimeLevel = timeLevel.getMonthRange().before(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange());
    if (!isTimeLevelOlderThenActualTimeLevel) {
      SummaRoot.current().getCurrencyFacade().synchronizeRatesWithActualTimeLevel(timeLevel);
    }

    reportStatus(UIText.DE("Aktualisieren der Startwerte in der Plan-Datenebene..."));

    NotificationHandler.current().disableModelEventType(AccountModelEditEvent.class);
    try {
      // A collision time level is passed only when a rate-sync callback exists, which makes
      // storeStartValues route new synchronizers through an EntryUpdateHandler.
      final Optional<TimeLevel> timeLevelForCollision = rateSync.isPresent() ? Optional.of(timeLevel) : Optional.empty();
      storeStartValues(journalIdToStartValueMap, timeLevelForCollision);
      rateSync.ifPresent(r -> r.run());
      CancellationBEHandler.synchronize(timeLevel);
    } finally {
      // Runs in a finally so notifications are switched back on even if storing, the callback or
      // cancellation sync throws.
      NotificationHandler.current().enableEvents();
    }

    timeLevel.setSynchronizationFinished();
    // The level can still report itself as not synchronized after being marked finished. In that
    // case it is reported to the caller, unless the caller passed null.
    if (notSynchronizableTimeLevels != null && !timeLevel.getSyncState().isSynchronized()) {
      notSynchronizableTimeLevels.add(timeLevel.createTimeLevelTreeDataNode());
    }

    } finally {
      // This is reached on normal return and when an exception is thrown.
      setChangeEventsEnabled(true);
    }
  }

  /**
   * A UserAbortedException wrapped as the access's target is rethrown unchanged. Any other target
   * exception, and any DatabaseException or TimeoutException, becomes a ServerAccessException.
   */
  private Object executeAccess(DatabaseAccess access) throws UserAbortedException, ServerAccessException {
    Object result;
    try {
      result = session.execute(access);
    } catch (DatabaseAccessException e) {
      if (e.getTargetException() instanceof UserAbortedException) {
        throw (UserAbortedException) e.getTargetException();
      } else {
        throw new ServerAccessException(e.getTargetException());
      }
    } catch (DatabaseException | TimeoutException e) {
      throw new ServerAccessException(e);
    }

    return result;
  }

  /**
   * Each call switches the change event service using the same reason text, so a disable and its
   * later enable match.
   */
  private void setChangeEventsEnabled(final boolean enable) {
    if (skipChangeEvents) {
      return;
    }

    if (enable) {
      ChangeEventService.get().enable("TimeLevelServlet: Synchronize");
    } else {
      ChangeEventService.get().disable("TimeLevelServlet: Synchronize");
    }
  }

  private void reportStatus(@NotNull final Data status) {
    this.session.statusChanged(new Status(statusSource, status, (byte) 3));
  }

  /**
   * Stores the read start values on their journals and updates the balance lead-over events of each journal.
   */
  private static void storeStartValues(final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap,
                                       final Optional<TimeLevel> timeLevelForCollision) {
    try {
      // With a collision level, a single handler is shared by every newly created synchronizer.
      // Its key predicate returns true only for keys on other time levels: for level id 7, a key
      // on level 7 gives false and a key on level 3 gives true.
      final Optional<EntryUpdateHandler> entryUpdateHandler = timeLevelForCollision.map(tl -> {
        long actualTimeLevelId = tl.getObjectID();
        return new EntryUpdateHandler(tl,
                StructureChangeEntryUpdateValidator.getNewPlanningTimeLevelValidatorInstance(),
                (MutableValueKey key) -> key.getTimeLevel().getObjectID() != actualTimeLevelId);
      });

      PlanningStartValueSynchronizer oldStartValueSync;
      PlanningStartValueSynchronizerDataContainer updateContainer;
      for (Map.Entry<Long, PlanningStartValueSynchronizerDataContainer> journalIdAndStartValues : journalIdToStartValueMap.entrySet()) {
        final Journal journal = IdentifiableManager.current().getIdentifiableThrowRuntimeException(journalIdAndStartValues.getKey());
        updateContainer = journalIdAndStartValues.getValue();
        // An existing start-value synchronizer on the journal is updated in place. Otherwise a new
        // one is built for the journal's time level and financial area, then stored through the
        // storing engine when a handler exists, else directly.
        oldStartValueSync = (PlanningStartValueSynchronizer) journal.getUniqueBusinessEvent(PlanningStartValueSynchronizer.class);

        if (oldStartValueSync == null) {
          final PlanningStartValueSynchronizer planningStartValuesSync = new PlanningStartValueSynchronizer(journal.getTimeLevel(), journal.getFinancialArea().getFinancialArea());
          if (entryUpdateHandler.isPresent()) {
            AccountValueStoringEngine.storeBusinessEvent(planningStartValuesSync, updateContainer, entryUpdateHandler.get(), () -> {
            });
          } else {
            planningStartValuesSync.store(updateContainer);
          }
        } else {
          oldStartValueSync.update(updateContainer);
        }

        final Iterator<BalanceLeadOverBE> balanceLeadOverIterator = journal.getBusinessEvents(BalanceLeadOverBE.class);
        while (balanceLeadOverIterator.hasNext()) {
          // Each balance lead-over event on the journal is updated with the shared container
          // instance once its start values have been set.
          balanceLeadOverIterator.next().update(BalanceLeadOverSynchronizerUpdateContainer.getInstance());
        }

        // CancellationBE handled separately
      }

      // Entries gathered by the shared handler are stored once, after every journal in the map has
      // been processed.
      entryUpdateHandler.ifPresent(handler -> AccountValueStoringEngine.storeEntries(handler));
    } catch (final IllegalUserActionException illegalUserActionException) {
      // Only the missing position-model permission error is rebuilt into a message naming the
      // account hierarchy from its error object, keeping the same code and object. Any other
      // IllegalUserActionException is rethrown unchanged.
      if (Util.equals(illegalUserActionException.getErrorCode(), "KEY_MissingPermissionForPositionModel")) {
        // Replace the error message with one naming the account hierarchy
        assert illegalUserActionException.getErrorObject() != null;
        final UIText errorText = UIText.textGlobal("%1 %2").param("%1",
                UIText.textDE("Sie besitzen nicht die Berechtigung, Buchungen für die Kontenhierarchie '%1' zu erzeugen. %2")
                        .param("%1", ((Data) illegalUserActionException.getErrorObject())).build()).param("%2",
                UIText.DE("Kontaktieren Sie bitte Ihren Datenbankadministrator!")).build();
        throw new IllegalUserActionException(errorText, illegalUserActionException.getErrorCode(),
                illegalUserActionException.getErrorObject());
      } else {
        throw illegalUserActionException;
      }
    }
  }

  /**
   * Returns false when the level is closed or its sync state changed while synchronising, and
   * lists it unless the level is archived or the list is null. Otherwise it loads the start values
   * and returns true, also after an interrupt whose cancellation check does not throw.
   */
  private boolean readStartValuesInTransaction(final List<TimeLevelTreeDataNode> notSynchronizableTimeLevels,
                                               final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap)
          throws Exception {
    LNValueStorage.disableTransientCacheForCurrentTransaction();
    final PlanningTimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelId);
    if (!timeLevel.isClosed() && !timeLevel.syncStateChangeWhileSynchronising()) {
      try {
        // A portion size of 1 makes each journal its own pool task.
        loadStartValuesConcurrently(timeLevel, 1, journalIdToStartValueMap);
      } catch (InterruptedException e) {
        // Interrupted: check whether the transaction was canceled
        Transaction.current().checkCanceled();
      } catch (ExecutionException e) {
        // A task failure is unwrapped so the caller sees the reader's own exception. A cause that
        // is not an Exception, such as an Error, leaves the ExecutionException to be thrown as is.
        final Throwable cause = e.getCause();
        if (cause instanceof Exception) {
          throw (Exception) cause;
        } else {
          throw e;
        }
      }
    } else {
      if (notSynchronizableTimeLevels != null && !timeLevel.isArchived()) {
        notSynchronizableTimeLevels.add(timeLevel.createTimeLevelTreeDataNode());
      }

      return false;
    }
    return true;
  }

  /**
   * Results arrive in completion order, not submission order, so each result's start index is what
   * pairs its containers with journals.
   */
  private void loadStartValuesConcurrently(final PlanningTimeLevel timeLevel,
                                           final int portionSize,
                                           final Map<Long, PlanningStartValueSynchronizerDataContainer> journalIdToStartValueMap) throws UserAbortedException, InterruptedException, ExecutionException {
    final List<Journal> journals = timeLevel.getUnsynchronizedJournals();
    // One cache serves all tasks, so a transaction type looked up for one journal is reused for
    // the others.
    final TransactionTypeCache transactionTypeCache = new TransactionTypeCache();
    final int journalCount = journals.size();
    final CompletionService<SynchronizationContainer> invoiceCalculationThreadPool = SarahRequestThreadPool.getInstance()
            .<SynchronizationContainer>createCompletionService();
    int endIndex;
    int numberOfTasks = 0;
    for (int i = 0; i < journalCount; i += portionSize) {
      // The last slice is clipped to the list end. For example, 5 journals with portion size 2
      // give slices 0 to 2, 2 to 4 and 4 to 5, so three tasks.
      endIndex = Math.min(i + portionSize, journalCount);
      invoiceCalculationThreadPool.submit(new JournalSynchronizationCallable(i, endIndex, journals, transactionTypeCache));
      numberOfTasks++;
    }

    int currentProgress = 0;
    for (int i = 0; i < numberOfTasks; i++) {
      // take blocks until any task completes, and get rethrows that task's failure as an
      // ExecutionException.
      final Future<SynchronizationContainer> result = invoiceCalculationThreadPool.take();

      final SynchronizationContainer syncResult = result.get();

      final PlanningStartValueSynchronizerDataContainer[] startValueSynchronizerDataContainers = syncResult.getUpdateContainer();

      int startIndex = syncResult.getJournalStartIndex();

      // Progress counts the journals finished so far against journalCount and is reported after
      // each completed task.
      currentProgress += startValueSynchronizerDataContainers.length;
      session.statusChanged(new Status(statusSource, UIText.DE("Laden der Startwerte aus der Ist-Datenebene..."), currentProgress, journalCount, Text.NIL));

      for (PlanningStartValueSynchronizerDataContainer container : startValueSynchronizerDataContainers) {
        // Keys are journal object ids, and only this thread writes to the map.
        journalIdToStartValueMap.put(journals.get(startIndex++).getObjectID(), container);
      }
    }
  }

}
