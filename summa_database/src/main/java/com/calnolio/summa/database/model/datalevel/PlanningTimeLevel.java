/*
 * Models a planning data level: a time level that can be archived, closed and tracked for journal
 * synchronization against actual values, with all state held in three persistent fields read and
 * written through the current transaction's change manager. Static factories build a level,
 * optionally from a template, then initInitPlanningTimeLevel copies currencies, audit trails and a
 * generated description, and copyJournals and getCounterBookingOwnersToCopy replicate a source
 * level's journals, sales taxes and counter bookings. Archiving implies closing, and a closed or
 * archived level rejects range edits. Journal sync state lives in a JournalSyncStateHandler that
 * setMonthRange, actualTimeLevelValuesChanged and the synchronization start and finish calls
 * update. State-model events are scheduled on each such change, and the whole level round-trips to
 * XML.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.StateModelEvent;
import com.calnolio.sarah.server.session.CalnoLioClientSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandlerUtil;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailManager;
import com.calnolio.summa.database.model.changeevent.util.parameter.MonthRangeParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TemplateParameter;
import com.calnolio.summa.database.model.datalevel.rql.PlanningTimeLevelRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.DateTime;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scenario of sorts that can be used to plan.
 */
public class PlanningTimeLevel
        extends TimeLevel
        implements PlanningTimeLevelRQLCapable, DefaultObjectGraphMember {

    /**
     * Public, non-final keys; the methods below pass the equal literal strings directly instead of
     * these fields, so changing a value here does not change the keys the methods use.
     */
    public static String PROPERTY_PLANNING_TIME_LEVEL_ARCHIVED = "PlanningTimeLevelArchived";
    public static String CREATE_PLANNING_TIME_LEVEL_CONTEXT = "CreatePlanningTimeLevelContext";
    public static String INIT_PLANNING_TIME_LEVEL_CONTEXT = "InitPlanningTimeLevelContext";

    /**
     * Mirrors persistent field 0 (8 with the superclass offset); the methods never read this
     * directly but go through readField with ARCHIVED_INDEX, so it is only filled by
     * _ln_setFieldValue.
     */
    private boolean archived;
    private boolean closed;
    /**
     * Tracks which journals or financial areas are unsynchronized and whether a synchronization is
     * running; the constructors always create a fresh instance before anything reads it.
     */
    private JournalSyncStateHandler journalSyncStateHandler;

    /**
     * Resolves the parent folder and, when templateID is positive, the template level, then
     * delegates to the object-based overload; a templateID of zero or less means no template and a
     * standard level.
     */
    public static PlanningTimeLevel createPlanningTimeLevel(MonthRange monthRange, NameAndAttributes nameAndAttr,
                                                            boolean isCreatedByImport, long parentID, long templateID) {
        TimeLevelFolder timeLevelFolder =
                (TimeLevelFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentID);
        PlanningTimeLevel template = null;

        if (templateID > 0) {
            template = (PlanningTimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(templateID);
        }

        return createPlanningTimeLevel(monthRange, nameAndAttr, isCreatedByImport, timeLevelFolder, template);
    }

    /**
     * Builds the level, names it, attaches it to the folder and records the template as a change
     * event, then checks the planning license before returning.
     */
    public static PlanningTimeLevel createPlanningTimeLevel(MonthRange period, NameAndAttributes nameAndAttr,
                                                            boolean isCreatedByImport, TimeLevelFolder timeLevelFolder, PlanningTimeLevel template) {
        // Marks the transaction as creating a planning time level
        Transaction txn = Transaction.current();
        // The context is keyed by the transaction itself and is removed in the finally block, so
        // it is present only while this creation runs, even if the license check throws.
        txn.setContext(txn, "CreatePlanningTimeLevelContext", true);

        try {
            // A level is flagged standard exactly when no template is given; the flag is handed to
            // the TimeLevel superclass.
            boolean standard = template == null;
            PlanningTimeLevel result = new PlanningTimeLevel(period, standard);
            try {
                result.setName((NameData) nameAndAttr, isCreatedByImport);
                result.setParent(timeLevelFolder);
                if (template != null) {
                    ChangeEventService.get().create(result, 1007, new TemplateParameter(template));
                }
            } catch (IllegalUserActionException ex) {
                throw toRuntimeException(ex);
            }
            // Runs after the level is fully attached, so the license check sees the new level in
            // the model.
            SummaRoot.current().getTimeLevelModel().checkPlanningLicense();
            return result;
        } finally {
            Transaction.current().removeContext(Transaction.current(), "CreatePlanningTimeLevelContext");
        }
    }

    /**
     * Must run after createPlanningTimeLevel on the created result; it copies template data,
     * starts audit trails, writes a creation description and applies the dynamic attribute values.
     */
    public static void initPlanningTimeLevel(PlanningTimeLevel result, long templateID,
                                             Map<String, Object> dynamicAttributeValues, String creatorName) {

        IdentifiableManager im = IdentifiableManager.current();
        AuditTrailManager atm = SummaRoot.current().getAuditTrailManager();
        Transaction txn = Transaction.current();

        // Unlike the creation context, this one is keyed by the AuditTrailManager and removed in
        // the finally block.
        txn.setContext(atm, "InitPlanningTimeLevelContext", true);
        try {
            DateTime now = DateTime.now();
            MediaDocument mediaDoc;

            // With a template, currencies and audit trails are copied from it and the description
            // also names the template; without one, audit trails start fresh and the description
            // names only date, time and creator.
            if (templateID > 0) {
                PlanningTimeLevel template = (PlanningTimeLevel) im.getIdentifiableThrowRuntimeException(templateID);

                SummaRoot.current().getCurrencyFacade().createCopyFor(template, result);

                atm.initAuditTrailsForNewTimeLevel(template, result);

                Data longText = UIText.textDE(
                        "Diese Datenebene wurde am %1 um %2 Uhr von %3 angelegt. Als Vorlage diente die Plan-Datenebene '%4'.")
                        .param("%1", now.getDate())
                        .param("%2", TimeFormats.HH_MM.format(now.getTimeOfDay()))
                        .param("%3", Name.safeValueOf(creatorName))
                        .param("%4", template.getNameData())
                        .build();

                mediaDoc = MediaDocument.fromData(longText, false);
            } else {
                atm.initAuditTrailsForNewTimeLevel(result);

                Data longText = UIText.textDE("Diese Datenebene wurde am %1 um %2 Uhr von %3 angelegt.")
                        .param("%1", now.getDate())
                        .param("%2", TimeFormats.HH_MM.format(now.getTimeOfDay()))
                        .param("%3", Name.safeValueOf(creatorName))
                        .build();

                mediaDoc = MediaDocument.fromData(longText, false);
            }

            // The same timestamp is used for the date and the HH:MM time in either branch, so both
            // parts always match.
            result.setDescriptionMediaDocument(mediaDoc);

            // apply the given attribute values to the new time level
            SummaRoot.current().getAttributeValueModel().updateAttributeValues(result.getObjectID(), dynamicAttributeValues);
        } finally {
            Transaction.current().removeContext(atm, "InitPlanningTimeLevelContext");
        }
    }

    /**
     * Returns the object IDs in the same order as getJournalList, ready to pass to copyJournals.
     */
    public static long[] getJournalOIDs(PlanningTimeLevel timeLevel) {
        List<Journal> journals = timeLevel.getJournalList();
        long[] referenceJournalsOIDs = new long[journals.size()];

        for (int i = 0; i < journals.size(); i++) {
            referenceJournalsOIDs[i] = journals.get(i).getObjectID();
        }

        return referenceJournalsOIDs;
    }

    /**
     * For each source journal ID: clones its sales taxes into the target's journal for the same
     * financial area, copies the counter bookings of that area, then copies the journal itself to
     * the target level.
     */
    public static void copyJournals(PlanningTimeLevel sourceTimeLevel, PlanningTimeLevel targetTimeLevel,
                                    long[] referenceJournalsOIDs) {

        IdentifiableManager im = IdentifiableManager.current();

        // Wraps the target level and, further down, each area in singleton sets because the
        // counter booking copy takes sets; only one level and one area are copied per iteration.
        Set<PlanningTimeLevel> timeLevels = Collections.singleton(targetTimeLevel);

        // The owner list is computed once outside the loop and reused for every journal.
        List<CounterBookingOwner> ownersToCopy = getCounterBookingOwnersToCopy();

        for (int i = 0; i < referenceJournalsOIDs.length; i++) {
            Journal sourceJournal = (Journal) im.getIdentifiableThrowRuntimeException(referenceJournalsOIDs[i]);
            FinancialArea financialArea = sourceJournal.getFinancialArea();

            referenceJournalsOIDs[i] = sourceJournal.getObjectID();
            Set<FinancialArea> areas = Collections.singleton(financialArea);

            // Looks up the target's journal by area before the source journal is copied, so the
            // target must already hold a journal for that area; the level constructor creates one
            // for every financial area.
            SummaRoot.current().getSalesTaxFacade()
                    .cloneAllSalesTaxes(sourceJournal, targetTimeLevel.getJournal(financialArea));
            // Passing null as the first argument and false as the last is the fixed call shape
            // used for every area here.
            JournalCounterBookingHandlerUtil.getJournalCounterBookingHandler(sourceTimeLevel, financialArea)
                    .createCopy(null, ownersToCopy, areas, timeLevels, false);

            sourceJournal.createCopyFor(targetTimeLevel);
        }
    }

    /**
     * Collects every counter booking owner reachable from the root of each general ledger and each
     * of its sub-ledgers, in breadth-first order.
     */
    public static List<CounterBookingOwner> getCounterBookingOwnersToCopy() {
        List<CounterBookingOwner> result = new ArrayList<>();
        List<CounterBookingOwner> toProcess = new ArrayList<>();

        Consumer<GeneralLedger> addLedgerAndSubLedgers = ownerCollector(toProcess);

        SummaRoot.current().getWorkspaceManager().getAllWorkspaces(GeneralLedger.class).forEach(addLedgerAndSubLedgers);

        // Breadth-first walk: a ledger root L with a sub-ledger root S starts as [L, S]; L is
        // moved to the result and its children appended, then S, and so on until the queue is
        // empty. Owners reached twice are added twice.
        while (!toProcess.isEmpty()) {
            CounterBookingOwner toHandle = toProcess.remove(0);
            result.add(toHandle);
            toProcess.addAll(toHandle.getOwnerChildren());
        }

        return result;
    }

    /**
     * Returns a consumer that appends a ledger's root and then every sub-ledger's root to the
     * given list; it only fills the queue, the traversal itself happens in the caller.
     */
    private static Consumer<GeneralLedger> ownerCollector(List<CounterBookingOwner> collector) {
        Consumer<GeneralLedger> addLedgerAndSubLedgers = ledger -> {
            collector.add(ledger.getRoot());
            ledger.getSubLedgers().forEachRemaining(subLedger -> collector.add(subLedger.getRoot()));
        };
        return addLedgerAndSubLedgers;
    }


    /**
     * Creates a standard level, running the full creation sequence of the two-argument
     * constructor.
     */
    public PlanningTimeLevel(MonthRange monthRange) {
        this(monthRange, true);
        handleDomainID();
    }

    /**
     * Creation constructor: initializes fields, records the creation event, marks everything
     * unsynchronized, sets the range, creates missing journals, grants access permission and
     * announces the new level.
     */
    public PlanningTimeLevel(MonthRange monthRange, boolean isStandard) {
        super(isStandard);

        Transaction txn = Transaction.current();

        // Archived and closed must be written before setMonthRange, whose requireEditable check
        // reads both fields.
        writeField(false, ARCHIVED_INDEX, txn);
        writeField(false, CLOSED_INDEX, txn);
        writeField(new JournalSyncStateHandler(), JOURNAL_SYNC_STATE_HANDLER_INDEX, txn);

        // The change event is recorded right after the field defaults exist and before the range
        // and journals are set.
        ChangeEventService.get().create(this, 1005);

        ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).markAllUnsynchronized();

        // setMonthRange stores the range shifted to start one month earlier; a new level has no
        // old range, so no sync marking happens here.
        setMonthRange(monthRange);
        // Creates a journal for each financial area the iterator yields, which copyJournals relies
        // on when it looks up target journals by area.
        ConsolidatableElementServerUtil.createFinancialAreaIterator().forEachRemaining(this::createMissingJournal);

        // The creator receives an access permission for this level's object ID.
        UserModel.currentUser().addCreationPermission(this,
                SummaPermissions.createTimeLevelAccessPermission(getObjectID(), true));

        // The create event is fired on the time level model, not on this level, so listeners on
        // the model see the new planning level.
        IdentifiableDependencyManager.current().firePropertyChange(SummaRoot.current().getTimeLevelModel(),
                DefaultPropertyChangeEvent.createCreateEvent(null, TimeLevelModel.PlanningTimeLevel, this));
        handleDomainID();
    }

    /**
     * Creates a plan Time Level from its XML representation.
     */
    PlanningTimeLevel(LNElement elem) {
        // XML constructor: the superclass reads its own part, then the defaults are written so
        // loadFromXml can read the fields before overwriting them.
        super(elem);

        Transaction txn = Transaction.current();

        writeField(false, ARCHIVED_INDEX, txn);
        writeField(false, CLOSED_INDEX, txn);
        writeField(new JournalSyncStateHandler(), JOURNAL_SYNC_STATE_HANDLER_INDEX, txn);
        // Field defaults must exist first because loadFromXml calls setArchived, which reads the
        // archived and closed fields.
        loadFromXml(elem);
        handleDomainID();
    }

    /**
     * Returns a user-friendly string describing the type of this object.
     */
    @Override
    @NotNull
    public UIText getType() {
        return UIText.DE("Plan-Datenebene");
    }

    /**
     * Renaming schedules state updates because the unsynchronized and open-month states display
     * the level's name.
     */
    @Override
    public boolean setName(NameData name, boolean isCreatedByImport) {
        boolean ret = super.setName(name, isCreatedByImport);
        scheduleStateUpdates();
        return ret;
    }

    /**
     * Is used to render plan Time Levels in special color.
     */
    @Override
    public int getRowFormatID() {
        // Archived levels render gray; all others, closed or open, render blue.
        try {
            if (isArchived()) {
                return Resources.FORMAT_CONTENT_GRAY;
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        return Resources.FORMAT_CONTENT_BLUE;
    }

    @Override
    public boolean isArchived() {
        Transaction txn = Transaction.current();
        return (boolean) readField(ARCHIVED_INDEX, txn);
    }

    /**
     * Changing the archived flag: archiving first closes the level, reactivating recalculates
     * stored account values, and each real change records a change event.
     */
    public void setArchived(boolean archived) {
        Transaction txn = Transaction.current();

        try {
            // Setting the current value again is a no-op with no events.
            if (isArchived() == archived) {
                return;
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            // Archiving implies closing; setClosed runs while the level is still unarchived,
            // because afterwards requireNotArchived would reject it.
            if (archived && !(boolean) readField(CLOSED_INDEX, txn)) {
                setClosed(true);
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            writeField(archived, ARCHIVED_INDEX, txn);
            // Only on reactivation, and only once the model is initialized; during XML loading
            // before initialization no recalculation runs.
            if (!isArchived() && ModelRoot.isModelInitialized()) {
                boolean isClosed = isClosed();
                writeField(false, CLOSED_INDEX, txn);
                // The recalculation runs with closed temporarily written as false, and the earlier
                // closed flag is written back afterwards, so reactivating does not reopen the
                // level.
                AccountValueStoringEngine.recalculateAccountValueStorage(this, (CalnoLioClientSession) SessionManager.currentSession(),
                        UIText.textDE("Datenebene '%1' reaktivieren")
                                .param("%1", this.getNameValue())
                                .build());
                writeField(isClosed, CLOSED_INDEX, txn);
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            // The property change is fired only when archiving, not when reactivating.
            if (archived) {
                IdentifiableDependencyManager.current().firePropertyChange(this,
                        DefaultPropertyChangeEvent.createEditEvent(this,
                                "PlanningTimeLevelArchived"));
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            onModelChanged();
            // The change event code depends on the direction: one code for reactivating, another
            // for archiving.
            ChangeEventService.get().create(this, !archived ? 5001 : 5012);
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * Opens or closes the level; a real change on an archived level is rejected, so an archived
     * level stays closed.
     */
    public void setClosed(boolean closed) {
        Transaction txn = Transaction.current();

        try {
            if ((boolean) readField(CLOSED_INDEX, txn) == closed) {
                return;
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            // Throws before any write if the level is archived, whichever direction is requested.
            requireNotArchived();
            writeField(closed, CLOSED_INDEX, txn);
            // Separate change event codes record closing and opening.
            ChangeEventService.get().create(this, closed ? 5007 : 5015);
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        onModelChanged();
    }

    @Override
    public boolean isClosed() {
        Transaction txn = Transaction.current();

        return (boolean) readField(CLOSED_INDEX, txn);
    }

    @Override
    public boolean isActualTimeLevel() {
        return false;
    }

    /**
     * Stores the requested range extended by one leading month and marks journals unsynchronized
     * when the first month moves.
     */
    @Override
    public void setMonthRange(MonthRange monthRange) {

        Transaction txn = Transaction.current();

        TimeLevelMonthRangeValidator.requireNonNull(monthRange, getNameAsString());

        // Plan Time Levels start one month before the requested range
        MonthRange internalRange = PeriodFactory.createMonthRange(monthRange.getFirstMonth().createMonth(-1),
                monthRange.getLastMonth());

        // For a requested range January–December the stored range runs from December of the
        // previous year to December; oldRange is compared against this extended range, not the
        // requested one.
        MonthRange oldRange = getMonthRange();

        try {
            // An unchanged range returns before requireEditable, so repeating the current range on
            // a closed level does not throw.
            if (Util.equals(oldRange, internalRange)) {
                return;
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            // A real range change needs the level to be neither archived nor closed.
            requireEditable();
            TimeLevelMonthRangeValidator.checkRangeBounds(internalRange, getNameAsString());
            super.applyMonthRange(internalRange);
            ChangeEventService.get().create(this, 5004,
                    new MonthRangeParameter(monthRange));

            // During initial creation oldRange is null, and before model initialization nothing is
            // marked; otherwise only a changed first month marks all journals unsynchronized, and
            // a changed last month alone does not.
            if (ModelRoot.isModelInitialized() && oldRange != null) {
                try {
                    if (!Util.equals(oldRange.getFirstMonth(), internalRange.getFirstMonth())) {
                        if (((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).markAllUnsynchronized()) {
                            onModelChanged();
                        }
                    }
                } catch (IllegalUserActionException ex) {
                    throw toRuntimeException(ex);
                }
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * Delegates to the handler, passing this level so it can resolve the actual journals.
     */
    public List<Journal> getUnsynchronizedJournals() {
        Transaction txn = Transaction.current();

        return ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).getUnsynchronizedJournals(this);
    }

    /**
     * Returns the range without the extra leading month, which matches the range originally
     * requested of setMonthRange; null if no range is set.
     */
    @Override
    public MonthRange getUsableMonthRange() {
        MonthRange monthRange = getMonthRange();
        try {
            if (monthRange == null) {
                return null;
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
        // getMonthAt(1) skips the first stored month, e.g. stored December–December yields
        // January–December.
        return PeriodFactory.createMonthRange(monthRange.getMonthAt(1), monthRange.getLastMonth());
    }

    /**
     * A fixed category for this class's change events.
     */
    public final short getChangeEventCategoryID() {
        return (short) 55;
    }

    /**
     * A closed level is reopened before deletion, so it can be killed; for an archived level the
     * reopening throws because setClosed rejects archived levels.
     */
    public void deleteOnUserActionRequest() {
        try {
            if (isClosed()) {
                setClosed(false);
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        killAnyway();
    }

    /**
     * Archived or closed levels show a lock overlay; open ones show a warning overlay when
     * unsynchronized or when the open-months state reports an open month for this level.
     */
    @Override
    @NotNull
    public Symbol getSymbol() {

        try {
            if (isArchived() || isClosed()) {
                return Symbol.createCascadingSymbol(Symbol.TIMELEVEL_16, Symbol.SMALL_LOCK_16);
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        Symbol ret = Symbol.TIMELEVEL_16;

        TimeLevelStateOpenMonths state =
                (TimeLevelStateOpenMonths) SummaRoot.current().getStateModel().getState(StateType.TimeLevelOpenMonths);

        try {
            // The open-months check is only reached for levels that are neither archived nor
            // closed.
            if (!getSyncState().isSynchronized() || state.hasTimeLevelOpenMonth(this)) {
                ret = Symbol.createCascadingSymbol(ret, Symbol.SMALL_WARNING_16);
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        return ret;
    }

    /**
     * Adds at most one reason of its own, and only when the superclass found none.
     */
    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> messages) {
        try {
            super.fillWithKillRejectingReasons(messages);
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        // Superclass reasons take precedence, so the archived or closed messages are not added on
        // top of them.
        if (!messages.isEmpty()) {
            return;
        }

        try {
            // Archived is checked first and returns, so an archived and closed level gets only the
            // archived message.
            if (isArchived()) {
                messages.add(new ParagraphBlock(new TextContent(
                        UIText.DE("Archivierte Plan-Datenebenen können nicht gelöscht werden!"))));
                return;
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            if (isClosed()) {
                messages.add(new ParagraphBlock(new TextContent(
                        UIText.DE("Geschlossene Plan-Datenebenen können nicht gelöscht werden!"))));
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * Closed levels report a fixed error key; otherwise the superclass decides.
     */
    @Override
    public String getNotKillableErrorCode() {
        try {
            if (isClosed()) {
                return "KEY_CannotKill: ";
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
        return super.getNotKillableErrorCode();
    }

    /**
     * The journal is marked synchronized before removal so the sync state no longer counts it as
     * pending once it is gone.
     */
    @Override
    public void removeJournal(Journal journal) {
        Transaction txn = Transaction.current();

        ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).markJournalSynchronized(journal);

        super.removeJournal(journal);
    }

    /**
     * Read from the handler in the current transaction, so it reflects uncommitted marks made
     * earlier in the same transaction.
     */
    @Override
    public SummaKeys.Constants.TimeLevelSyncStatus getSyncState() {
        Transaction txn = Transaction.current();
        return ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).getSyncStatus();
    }

    /**
     * True when the handler records sync-relevant changes made while a synchronization is running.
     */
    public boolean syncStateChangeWhileSynchronising() {
        Transaction txn = Transaction.current();
        return ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).hasPendingSyncChanges();
    }

    /**
     * Called when actual values change; a null month means the change may affect any month, a null
     * area means all financial areas.
     */
    public void actualTimeLevelValuesChanged(@Nullable Month firstChangedMonth, @Nullable FinancialArea changedArea) {
        Transaction txn = Transaction.current();
        try {
            // A change strictly after the stored first month is ignored; with a stored range
            // starting December, a change in January returns early while a change in December or
            // earlier marks journals.
            if (firstChangedMonth != null && firstChangedMonth.after(getMonthRange().getFirstMonth())) {
                return;
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        try {
            // Without an area every journal is marked unsynchronized, otherwise only that area;
            // state updates are scheduled only when the handler reports that its state actually
            // changed.
            if (changedArea == null) {
                if (((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).markAllUnsynchronized()) {
                    onModelChanged();
                }
            } else if (((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).addUnsynchronizedArea(changedArea)) {
                onModelChanged();
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * Lets the handler record the start; events follow only if the handler reports a change.
     */
    public void setSynchronizationStarted() {
        Transaction txn = Transaction.current();
        try {
            if (((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).beginSynchronizing()) {
                onModelChanged();
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * Ends synchronization and, only when the handler then reports synchronized, schedules updates
     * and records the finished change event.
     */
    public void setSynchronizationFinished() {
        Transaction txn = Transaction.current();
        try {
            ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).endSynchronization();

            // If changes arrived during the run the status may remain unsynchronized, in which
            // case no event is recorded here.
            if (((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).getSyncStatus().isSynchronized()) {
                onModelChanged();
                ChangeEventService.get().create(this, 5020);
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * After the superclass kill, state displays are refreshed and a kill event naming the parent
     * folder is fired on the time level model.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        super.doKill(hints);

        scheduleStateUpdates();

        IdentifiableDependencyManager.current()
                .firePropertyChange(SummaRoot.current().getTimeLevelModel(), DefaultPropertyChangeEvent
                        .createKillEvent(getParent(), TimeLevelModel.PlanningTimeLevel, this));
    }

    /**
     * Every state change here schedules both the state-model updates and a model edit event.
     */
    private void onModelChanged() {
        scheduleStateUpdates();
        scheduleModelEditEvent();
    }

    /**
     * Both the unsynchronized and the open-months states depend on this level, so both are
     * scheduled together.
     */
    private void scheduleStateUpdates() {
        NotificationHandler.current().schedule(new StateModelEvent(StateType.TimeLevelUnsynchronized));
        NotificationHandler.current().schedule(new StateModelEvent(StateType.TimeLevelOpenMonths));
    }

    /**
     * Reads the raw field rather than isArchived, and throws with the level's name in the message
     * when archived.
     */
    private void requireNotArchived() {
        Transaction txn = Transaction.current();

        try {
            if ((boolean) readField(ARCHIVED_INDEX, txn)) {
                throw new IllegalUserActionException(UIText.textDE(
                        "Die Plan-Datenebene '%1' darf nicht verändert werden, da sie bereits archiviert ist!")
                        .param("%1", this.getNameValue()).build());
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * Archived is checked before closed, so an archived level always gets the archived message.
     */
    private void requireEditable() {
        Transaction txn = Transaction.current();

        try {
            requireNotArchived();
            if ((boolean) readField(CLOSED_INDEX, txn)) {
                throw new IllegalUserActionException(UIText.textDE(
                        "Die Plan-Datenebene '%1' darf nicht verändert werden, da sie bereits geschlossen ist!")
                        .param("%1", this.getNameValue()).build());
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }
    }

    /**
     * Attribute and element names used by getLNXMLElement and loadFromXml; they must stay in step
     * for saved data to load.
     */
    private static final String JOURNAL_SYNC_STATE_ELEMENT_NAME = "JournalSyncState";
    private static final String ARCHIVED_ATTRIBUTE_NAME = "archived";
    private static final String ACTIVATED_ATTRIBUTE_NAME = "activated"; // old name, read when "archived" is missing
    private static final String CLOSED_ATTRIBUTE_NAME = "closed";
    private static final String STATE_ATTRIBUTE_NAME = "state";

    /**
     * Adds archived and closed attributes plus a JournalSyncState child element to the
     * superclass's XML.
     */
    @Override
    public LNElement getLNXMLElement(String topLevelElementName) {

        Transaction txn = Transaction.current();

        LNElement result = super.getLNXMLElement(topLevelElementName);

        result.setAttribute(ARCHIVED_ATTRIBUTE_NAME, XMLUtil.toString(isArchived()));
        result.setAttribute(CLOSED_ATTRIBUTE_NAME, XMLUtil.toString(isClosed()));
        result.addChild(((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).toXmlElement());

        return result;
    }

    /**
     * Restores archived, sync state and closed in that order; closed is written last so it
     * overrides the closing that setArchived performs.
     */
    private void loadFromXml(LNElement elem) {
        Transaction txn = Transaction.current();

        boolean isArchived;

        // The archived attribute wins when present; otherwise archived is the negation of
        // activated, and a missing activated attribute defaults to true, giving not archived.
        if (elem.getAttribute(ARCHIVED_ATTRIBUTE_NAME) != null) {
            isArchived = XMLUtil.getBoolean(elem, ARCHIVED_ATTRIBUTE_NAME, false);
        } else {
            try {
                isArchived = !XMLUtil.getBoolean(elem, ACTIVATED_ATTRIBUTE_NAME, true);
            } catch (IllegalUserActionException ex) {
                throw toRuntimeException(ex);
            }
        }

        // Goes through setArchived, so true also closes the level and records events; false equals
        // the default and returns early.
        setArchived(isArchived);

        LNElement syncState = elem.getChild(JOURNAL_SYNC_STATE_ELEMENT_NAME);
        try {
            if (syncState != null) {
                ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).loadFromXmlElement(syncState);
            } else {
                // Without a sync state element only a single global state is stored;
                // any value other than 1 marks all journals as unsynchronized.
                int legacyState = XMLUtil.getInteger(elem, STATE_ATTRIBUTE_NAME);
                // With no sync element, a state attribute of 1 leaves the handler unmarked and any
                // other value marks all journals unsynchronized.
                if (legacyState != 1) {
                    ((JournalSyncStateHandler) readField(JOURNAL_SYNC_STATE_HANDLER_INDEX, txn)).markAllUnsynchronized();
                }
            }
        } catch (IllegalUserActionException ex) {
            throw toRuntimeException(ex);
        }

        // A missing closed attribute yields false, which would reopen a level that setArchived
        // just closed.
        boolean isClosed = XMLUtil.getBoolean(elem, CLOSED_ATTRIBUTE_NAME, false);

        writeField(isClosed, CLOSED_INDEX, txn);

        onModelChanged();
    }


    // Persistent field indices; the first 8 field indices belong to the superclass
    private static int ARCHIVED_INDEX = 0,
            CLOSED_INDEX = 1,
            JOURNAL_SYNC_STATE_HANDLER_INDEX = 2,
            RESERVE_INDEX = 3;

    /**
     * Indices below 8 belong to the superclass; 8, 9 and 10 map to archived, closed and the sync
     * handler.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        // With 8 superclass fields plus 3 here the count is 11, so any index from 11 up reaches
        // the exception.
        if (index < 8) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 8) {
            case 0:
                return archived;
            case 1:
                return closed;
            case 2:
                return journalSyncStateHandler;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 8) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 8) {
            case 0:
                archived = ((Boolean) value).booleanValue();
                return;
            case 1:
                closed = ((Boolean) value).booleanValue();
                return;
            case 2:
                journalSyncStateHandler = (JournalSyncStateHandler) value;
                return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // 8 superclass fields plus the 3 fields of this class.
        return 11;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 8) {
            return super._ln_getFieldName(index);
        }
        switch (index - 8) {
            case 0:
                return "archived";
            case 1:
                return "closed";
            case 2:
                return "journalSyncStateHandler";
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * None of this class's fields are swapped.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 8) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 8) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Shifts the local index by the 8 superclass fields, so index 0 reads persistent field 8
     * through the transaction's change manager.
     */
    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 8, txn);
    }

    private void writeField(Object fieldValue, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 8, fieldValue, txn);
    }

    /**
     * Offsets by the superclass field count reported at runtime instead of the fixed 8 used by
     * readField.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object fieldValue, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) fieldValue);
    }

    /**
     * Persistence constructors only delegate to the superclass and run none of the creation steps,
     * events or permission grants.
     */
    public PlanningTimeLevel(LogConstructorElement element) {
        super(element);
    }

    public PlanningTimeLevel(InstanceConstructorElement element) {
        super(element);
    }

    // Returns the exception unchanged so that callers can rethrow it
    private static IllegalUserActionException toRuntimeException(IllegalUserActionException ex) {
        return ex;
    }
}
