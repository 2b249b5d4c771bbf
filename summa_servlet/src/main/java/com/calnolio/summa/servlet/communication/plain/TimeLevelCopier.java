/*
 * Copies the journals of a source planning time level into a newly created one. Each copy runs
 * inside a write access handed to DatabaseAccessExecutor2. copyJournalsInBatches splits the
 * journal ids into groups and runs one access per group, chaining each access to the previous one;
 * copyJournals2 does all journals in a single access. Inside an access, each journal gets a
 * progress status, then its sales taxes, then its counter bookings, and then, depending on the
 * copy option, its journal elements. Both entry points share one
 * CriticalAssociationCopyInformation per copy run, and only after all copy accesses have finished
 * does updateJournalElements run a second access that points each copy at the copy of its original
 * association owner.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.communication.framework.servlet.ServletManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.ValueHolderSymbolFactory;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationBusinessEventCopyInformation;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationBusinessEventOwner;
import com.calnolio.summa.database.model.businessevent.criticalassociation.CriticalAssociationCopyInformation;
import com.calnolio.summa.database.model.businessevent.report.JournalElementCopyingPolicy;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.notification.AccountModelEditEvent;
import com.calnolio.summa.shared.TimeLevelCopyOption;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.DatabaseAccess;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.jetbrains.annotations.NotNull;

final class TimeLevelCopier {

    /**
     * Number of journals per write access in batch mode; 10 journals, for example, become accesses
     * of 4, 4 and 2.
     */
    private static final int BATCH_SIZE = 4;

    private final TimeLevelCopyOption copyOption;
    private final CalnoLioDatabaseUserSession session;

    TimeLevelCopier(@NotNull final TimeLevelCopyOption copyOption, @NotNull final CalnoLioDatabaseUserSession session) {
        this.copyOption = copyOption;
        this.session = session;
    }

    /**
     * The caller must supply a non-null id array. An empty array creates no copy access, and
     * updateJournalElements then finds nothing recorded, so no access runs at all.
     */
    void copyJournalsInBatches(final long newTimeLevelOid, final long sourceTimeLevelOid, final long[] journalOids,
                               @NotNull final EventCallback eventCallback)
            throws UserAbortedException, ServerAccessException {

        // Null for the first batch; after that it holds the access of the batch just run, so the
        // next access can take over its scheduled post-access runners.
        DatabaseAccess previousAccess = null;
        int startIndex = 0;
        // Created once and passed to every batch, so a copy made in one batch can later be matched
        // with an owner copied in another batch.
        final CriticalAssociationCopyInformation criticalAssociationCopyInformation = new CriticalAssociationCopyInformation(
                CriticalAssociationCopyInformation.Context.TIME_LEVEL_COPY_USING_TEMPLATE);

        while (startIndex < journalOids.length) {

            // The last batch may be shorter: with 10 ids and startIndex 8, the subset length is
            // min(4, 2) = 2.
            final long[] journalOidsSubset = new long[Math.min(BATCH_SIZE, journalOids.length - startIndex)];
            System.arraycopy(journalOids, startIndex, journalOidsSubset, 0, journalOidsSubset.length);
            startIndex += journalOidsSubset.length;

            try {
                // The offset passed is the index of this batch's first journal, used to number the
                // progress status. The last argument is true only for the final batch, so only
                // that access has scheduled execution enabled.
                previousAccess = scheduleCopyAccess(newTimeLevelOid, sourceTimeLevelOid, journalOidsSubset, startIndex - journalOidsSubset.length,
                        journalOids.length, eventCallback, criticalAssociationCopyInformation, previousAccess,
                        startIndex >= journalOids.length);
            } catch (UserAbortedException uae) {
                // The abort is passed on unchanged, which stops the remaining batches and skips
                // updateJournalElements.
                throw rethrowAbort(uae);
            }
        }

        updateJournalElements(criticalAssociationCopyInformation, eventCallback);
    }

    /**
     * Same work as the batch variant, but in one access with no predecessor and scheduled
     * execution enabled. Because the caller's own array is passed, its entries are overwritten
     * with the journals' object ids.
     */
    void copyJournals2(long newTimeLevelOid, long sourceTimeLevelOid, long[] journalOids,
                       @NotNull EventCallback eventCallback) throws UserAbortedException, ServerAccessException {
        final CriticalAssociationCopyInformation criticalAssociationCopyInformation =
                new CriticalAssociationCopyInformation(CriticalAssociationCopyInformation.Context
                                                               .TIME_LEVEL_COPY_USING_TEMPLATE);

        scheduleCopyAccess(newTimeLevelOid, sourceTimeLevelOid, journalOids, 0,
                journalOids.length, eventCallback, criticalAssociationCopyInformation, null, true);

        updateJournalElements(criticalAssociationCopyInformation, eventCallback);
    }

    /**
     * Builds, configures and executes one write access for the given ids, then returns it so the
     * next batch can chain to it. startIndex and numberOfJournalsInTotal only feed the status
     * numbering. The entries of journalOidsSubset are overwritten during execution.
     */
    private DatabaseAccess scheduleCopyAccess(
            final long newTimeLevelOid,
            final long sourceTimeLevelOid,
            final long[] journalOidsSubset,
            final int startIndex,
            final int numberOfJournalsInTotal,
            final EventCallback eventCallback,
            final CriticalAssociationCopyInformation criticalAssociationCopyInformation,
            final DatabaseAccess previousAccess,
            final boolean isScheduledExecutionEnabled) throws UserAbortedException, ServerAccessException {

        // The source and target oids in the access name tell one copy run apart from another.
        final String accessName = getClass().getSimpleName() + ".copyJournals(" + sourceTimeLevelOid + ", "
                + newTimeLevelOid + ", ...)";
        final DatabaseAccess access = new SarahWriteAccess(getAnonymousUserName(), accessName,
                WriteTransaction.ExecutionPriority.HIGH) {
            @Override
            protected void execute() throws Exception {
                // The planning-time-level creation context holds only while this access runs; the
                // finally block removes it again.
                Transaction.current().setContext(Transaction.current(), PlanningTimeLevel.CREATE_PLANNING_TIME_LEVEL_CONTEXT, true);
                try {
                    // Routes model events of this access to the caller's callback, mutes
                    // AccountModelEditEvent and switches off the value holder symbol factory for
                    // the whole loop. All of these are undone in the finally block.
                    NotificationHandler.getInstance(session.getModelKey()).setEventCallback(DatabaseAccess.current(), eventCallback);
                    NotificationHandler.current().disableModelEventType(AccountModelEditEvent.class);
                    ValueHolderSymbolFactory.disableValueHolderSymbolFactory();

                    final IdentifiableManager mgr = IdentifiableManager.current();
                    final PlanningTimeLevel sourceTimeLevel = mgr.getIdentifiableThrowRuntimeException(
                            sourceTimeLevelOid);
                    final PlanningTimeLevel newTimeLevel = mgr.getIdentifiableThrowRuntimeException(newTimeLevelOid);
                    // Both singleton sets are built once per access, so counter bookings go only
                    // to the new time level and, further down, only to the current journal's
                    // financial area.
                    final Set<TimeLevel> timeLevelsToCopyCounterBookingsTo = Collections.singleton(newTimeLevel);
                    // Fetched once per access instead of once per journal.
                    final List<CounterBookingOwner> counterBookingOwnersToCopy = PlanningTimeLevel.getCounterBookingOwnersToCopy();
                    for (int i = 0; i < journalOidsSubset.length; i++) {
                        final Journal sourceJournal = mgr.getIdentifiableThrowRuntimeException(journalOidsSubset[i]);

                        final FinancialArea financialArea = sourceJournal.getFinancialArea();
                        // Replaces the id in the array with the loaded journal's object id.
                        journalOidsSubset[i] = sourceJournal.getObjectID();

                        final Set<FinancialArea> financialAreasToCopyCounterBookingsTo = Collections
                                .singleton(financialArea);

                        final UIText text = UIText.textDE("Journal f\u00fcr %1 (%2) kopieren")
                                .param("%1", financialArea.getName()).param("%2", newTimeLevel.getName()).build();
                        final UIText timeLevelCreationText = UIText.textDE("Plan-Datenebene '%1' anlegen")
                                .param("%1", newTimeLevel.getName()).build();

                        try {
                            // Progress is 1-based over the whole run: in the batch starting at
                            // index 4, i = 1 reports journal 6 of 10.
                            session.statusChanged(new Status("KEY_TimeLevelCopy", text, startIndex + i + 1,
                                    numberOfJournalsInTotal, timeLevelCreationText));
                            // NONE is rejected here, after the first status has been sent and
                            // before anything is copied.
                            if (copyOption == TimeLevelCopyOption.NONE) {
                                throw new IllegalStateException(
                                        "At this point the time level copy option 'NONE' is not allowed!");
                            }
                            // Sales taxes and counter bookings are copied for every accepted
                            // option. Journal elements are copied only for ALL and
                            // PLANNING_WIZARDS_AND_ACCOUNTING_RULES, and those copies record their
                            // critical associations in the shared information.
                            cloneSalesTaxes(sourceJournal, newTimeLevel.getJournal(financialArea));
                            createCounterBookings(sourceTimeLevel, financialArea,
                                                  counterBookingOwnersToCopy, financialAreasToCopyCounterBookingsTo,
                                                  timeLevelsToCopyCounterBookingsTo);
                            if (copyOption == TimeLevelCopyOption.ALL
                                    || copyOption == TimeLevelCopyOption.PLANNING_WIZARDS_AND_ACCOUNTING_RULES) {
                                sourceJournal.createCopyFor(newTimeLevel, copyingPolicyFor(copyOption),
                                        criticalAssociationCopyInformation);
                            }
                            // The abort check applies only to LNFC sessions and runs after each
                            // journal has been fully copied. It first sends a status carrying the
                            // byte 1, then throws UserAbortedException.
                            if (isLnfcSession() && ServletManager.isCurrentRequestAborted()) {
                                UIText cancelText = UIText.textDE("Plan-Datenebene '%1' anlegen")
                                        .param("%1", newTimeLevel.getName()).build();
                                session.statusChanged(new Status("KEY_TimeLevelCopy", cancelText, (byte) 1));
                                throw new UserAbortedException();
                            }
                        } catch (Exception e) {
                            throw identity(e);
                        }
                    }
                } finally {
                    // Runs on success, on failure and on abort, so the context, the symbol factory
                    // and event delivery never stay switched off beyond this access.
                    Transaction.current().removeContext(Transaction.current(), PlanningTimeLevel.CREATE_PLANNING_TIME_LEVEL_CONTEXT);
                    ValueHolderSymbolFactory.enableValueHolderSymbolFactory();
                    NotificationHandler.current().enableEvents();
                }
            }

            // Returns its argument unchanged.
            private static Exception identity(Exception e) {
                return e;
            }
        };
        // This must be configured before executeAccess is called, because the access is run right
        // away with these settings.
        access.setIsScheduledExecutionEnabled(isScheduledExecutionEnabled);
        access.addAllScheduledPostDatabaseAccessRunners(previousAccess);
        DatabaseAccessExecutor2.executeAccess(session, access);
        return access;
    }

    /**
     * The work is done entirely by the sales tax facade of the current root.
     */
    private void cloneSalesTaxes(final Journal fromJournal, final Journal toJournal) {
        SummaRoot.current().getSalesTaxFacade().cloneAllSalesTaxes(fromJournal, toJournal);
    }

    /**
     * Copies the counter bookings that the source level's handler holds for one financial area,
     * limited to the given owners, area and target time level.
     */
    private void createCounterBookings(final TimeLevel sourceTimeLevel, final FinancialArea financialArea,
                                       final List<CounterBookingOwner> counterBookingOwnersToCopy, final Set<FinancialArea> financialAreasToCopyCounterBookingsTo, final Set<TimeLevel> timeLevelsToCopyCounterBookingsTo) {
        JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(sourceTimeLevel, financialArea)
                .createCopy(null, counterBookingOwnersToCopy, financialAreasToCopyCounterBookingsTo,
                        timeLevelsToCopyCounterBookingsTo, false);
    }

    /**
     * ALL maps to ALL; every other option maps to PLANNING_WIZARDS_OR_JOURNAL_FOLDER. The caller
     * passes only ALL or PLANNING_WIZARDS_AND_ACCOUNTING_RULES.
     */
    private JournalElementCopyingPolicy copyingPolicyFor(final TimeLevelCopyOption newTimeLevelCopyOption) {
        return newTimeLevelCopyOption == TimeLevelCopyOption.ALL ? JournalElementCopyingPolicy.ALL
                : JournalElementCopyingPolicy.PLANNING_WIZARDS_OR_JOURNAL_FOLDER;
    }

    /**
     * Runs only when the copy accesses recorded critical associations. In one extra write access
     * it sets each copy's owner to the copy of its original owner, so it must come after all
     * journals have been copied.
     */
    private void updateJournalElements(final CriticalAssociationCopyInformation criticalAssociationCopyInformation,
                                       final EventCallback eventCallback)
            throws ServerAccessException, UserAbortedException {
        if (criticalAssociationCopyInformation.containsCriticalAssociationCopyInformation()) {
            final String accessName = getClass().getSimpleName() + ".updateJournalElements";
            final SarahWriteAccess updateCopiedDataNodesAccess = new SarahWriteAccess(getAnonymousUserName(),
                    accessName, WriteTransaction.ExecutionPriority.HIGH) {
                @Override
                protected void execute() {
                    NotificationHandler.getInstance(session.getModelKey()).setEventCallback(DatabaseAccess.current(), eventCallback);
                    criticalAssociationCopyInformation.getAllCriticalAssociationCopyInformation()
                            .forEach(this::updateCriticalAssociationOwner);
                    // The callback is cleared only on normal completion, because there is no
                    // finally block here.
                    NotificationHandler.getInstance(session.getModelKey()).setEventCallback(DatabaseAccess.current(), null);
                }

                private void updateCriticalAssociationOwner(
                        final CriticalAssociationBusinessEventCopyInformation journalCriticalAssociationCopyInformation) {
                    final CriticalAssociationBusinessEventOwner copy = journalCriticalAssociationCopyInformation
                            .getCopy();
                    final CriticalAssociationBusinessEventOwner criticalAssociationOwner = journalCriticalAssociationCopyInformation
                            .getAssociationOwner();
                    // Looks up the original owner in the same shared information and uses its
                    // copy, so the owner must have been recorded during the copy run.
                    copy.setCriticalAssociationOwner(criticalAssociationCopyInformation
                            .getBusinessEventCopyInformation(criticalAssociationOwner).getCopy());
                }
            };

            DatabaseAccessExecutor2.executeAccess(session, updateCopiedDataNodesAccess);
        }
    }

    /**
     * Every write access in this class runs under the session user's anonymous user name.
     */
    private String getAnonymousUserName() {
        return session.getSessionUser().getAnonymousUser();
    }

    /**
     * Only LNFC sessions take part in the request-abort check.
     */
    private boolean isLnfcSession() {
        return session instanceof LNFCSession;
    }

    /**
     * Returns the given exception so the caller can write it as a throw statement.
     */
    private static UserAbortedException rethrowAbort(UserAbortedException uae) {
        return uae;
    }
}
