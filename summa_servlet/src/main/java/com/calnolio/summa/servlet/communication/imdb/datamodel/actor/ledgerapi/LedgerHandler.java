/*
 * Keeps per-session caches of ledger references grouped by kind and answers ledger queries from
 * them with permission checks. ledgersByKind holds every known ledger under its own kind and also
 * under ALL. visibleLedgersByKind holds, only for kinds already asked for, the ledgers the
 * session's security manager permits. Loading, model events and refresh read the model and build
 * refs on the caller's thread, then hand the cache change to the dispatcher as a Runnable.
 * lookupLedger and transferAccounts read the model directly and check access per object.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.ledgerapi;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.listset.IListSetBuilder;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.ISetBuilder;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.ledger.Ledger;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.ledger.WorkspaceRetrievalOptions;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi.LedgerFilter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Int64;

import org.jetbrains.annotations.NotNull;

public class LedgerHandler {

    /**
     * Lists for every kind, ALL included, are created in the constructor, so get never returns
     * null here; each ledger appears in its own kind list and again in ALL.
     */
    @NotNull
    private final WMap<LedgerKind, WList<NamedRef>> ledgersByKind = WMap.of();

    /**
     * Filled lazily by visibleLedgers; a missing key means that kind has not been asked for yet,
     * which is why the update paths check containsKey and only touch lists already built.
     */
    @NotNull
    private final WMap<LedgerKind, WList<NamedRef>> visibleLedgersByKind = WMap.of();

    private final com.calnolio.permission.SecurityManager securityManager;

    /**
     * Receives each cache mutation from loading, events and refresh as a Runnable; the handler
     * does not run those mutations itself.
     */
    private final Consumer<Runnable> dispatcher;

    public LedgerHandler(String sessionId, Consumer<Runnable> dispatcher) {
        // Fails with IllegalStateException when the session ID is unknown; the session's security
        // manager is kept for all later permission checks.
        Session session = SessionManager.instance().getSession(sessionId);

        if (session == null) {
            throw new IllegalStateException("No session found for session ID " + sessionId + "!");
        }

        this.securityManager = session.getSecurityManager();
        this.dispatcher = dispatcher;

        // Only the full cache is seeded; visible lists stay absent until first requested.
        for (LedgerKind ledgerKind : LedgerKind.values()) {
            ledgersByKind.inject(ledgerKind, WList.of());
        }
    }

    void refreshLedgerCaches() {

        // Reloads each cached ledger by oid and builds a fresh NamedRef keyed by oid before
        // dispatching, so for example a ledger renamed in the model carries its new display string
        // into every list that holds its oid.
        IMap<Long, NamedRef> oldAccountsById = ledgersByKind.get(LedgerKind.ALL).map(NamedRef::oid)
                .map(oid -> IdentifiableManager.current().<Identifiable>getIdentifiableThrowRuntimeException(oid))
                .map(WorkspaceElementConverter::convert).collect(IMap.collector(NamedRef::oid, Function.identity()));

        // The remap keeps each list's order and size, so visible lists are refreshed without
        // redoing permission checks.
        dispatcher.accept(() -> {

            ledgersByKind.values().forEach(ledgers -> remapLedgerRefs(oldAccountsById, ledgers));
            visibleLedgersByKind.values().forEach(ledgers -> remapLedgerRefs(oldAccountsById, ledgers));
        });
    }

    /**
     * Builds the ref-to-kind map first; kindOf throws IllegalStateException for an unsupported
     * position type, in which case nothing is dispatched. Always returns null.
     */
    Void loadWorkspaceLedgers() {

        IMap<NamedRef, LedgerKind> model = SummaRoot.current().getWorkspaceManager()
                .getAllWorkspaces(FinancialPositionModel.class).stream()
                .collect(IMap.collector(WorkspaceElementConverter::convert, this::kindOf));

        dispatcher.accept(() -> {

            // Only ledgersByKind is filled here; visible lists are not touched.
            model.forEach(this::addEntryToCaches);
        });
        return null;
    }

    public void modelChanged(@NotNull ModelEvent event) {
        // Insert and edit events are ignored unless the object is a FinancialPositionModel;
        // fromModel raises a bad-request ActorRuntimeException for unsupported position types
        // before anything is dispatched.
        if (event instanceof IdentifiableInsertEvent) {
            Identifiable inserted = ((IdentifiableInsertEvent) event).getInsertedChild();
            if (!(inserted instanceof FinancialPositionModel)) {
                return;
            }

            NamedRef ledgerRef = WorkspaceElementConverter.convert(inserted);
            LedgerKind kind = LedgerKind.fromModel((FinancialPositionModel) inserted);
            dispatcher.accept(() -> insertLedger(ledgerRef, kind));
        } else if (event instanceof IdentifiableEditEvent) {
            Identifiable edited = ((IdentifiableEditEvent) event).getIdentifiable();
            if (!(edited instanceof FinancialPositionModel)) {
                return;
            }

            NamedRef ledgerRef = WorkspaceElementConverter.convert(edited);
            LedgerKind kind = LedgerKind.fromModel((FinancialPositionModel) edited);
            dispatcher.accept(() -> updateLedger(ledgerRef, kind));
        } else if (event instanceof IdentifiableRemoveEvent) {
            // A removal carries only the oid, so no type check is possible; any cached ref with
            // that oid is dropped from every list.
            Predicate<NamedRef> oidPredicate = WorkspaceElementConverter
                    .oidPredicate(((IdentifiableRemoveEvent) event).getRemovedChildOID());
            dispatcher.accept(() -> removeLedgers(oidPredicate));
        }
    }

    private void insertLedger(@NotNull NamedRef reference, LedgerKind kind) {

        // A ref goes into a visible list only when that list already exists and the session may
        // access it; a list not yet built picks the ref up later through the filter in
        // visibleLedgers.
        boolean hasPermission = hasAccess(reference.getRef());

        ledgersByKind.get(LedgerKind.ALL).inject(reference);
        if (hasPermission && visibleLedgersByKind.containsKey(LedgerKind.ALL)) {
            visibleLedgersByKind.get(LedgerKind.ALL).inject(reference);
        }

        ledgersByKind.get(kind).inject(reference);
        if (hasPermission && visibleLedgersByKind.containsKey(kind)) {
            visibleLedgersByKind.get(kind).inject(reference);
        }
    }

    /**
     * Replaces in place by oid, so list position is kept unless the kind changed, in which case the
     * ref moves to the new kind list. A ref that is not cached is left absent.
     */
    private void updateLedger(@NotNull NamedRef reference, LedgerKind kind) {

        // The ALL lists are updated first, so the check below can tell whether the ledger is
        // cached at all.
        replaceRef(ledgersByKind.get(LedgerKind.ALL), reference);
        if (visibleLedgersByKind.containsKey(LedgerKind.ALL)) {
            replaceRef(visibleLedgersByKind.get(LedgerKind.ALL), reference);
        }

        // Cached but missing from the target kind list means the kind changed: a general ledger
        // now flagged as statistic book is found under ALL but not under STATISTICAL_BOOK, so it
        // is moved.
        if (ledgersByKind.get(LedgerKind.ALL).indexOfFirstMatch(ref -> ref.oid() == reference.oid()) > -1
                && ledgersByKind.get(kind).indexOfFirstMatch(ref -> ref.oid() == reference.oid()) == -1) {
            moveToKind(reference, kind);
        }

        // After a move the ref is already in place and this just rewrites it; otherwise it swaps
        // the old ref for the edited one.
        replaceRef(ledgersByKind.get(kind), reference);
        if (visibleLedgersByKind.containsKey(kind)) {
            replaceRef(visibleLedgersByKind.get(kind), reference);
        }
    }

    /**
     * Removes the oid from every non-ALL list in both maps, then appends it to the target kind;
     * ALL lists keep their entry and position. A visible target list gets it only when already
     * built and permitted.
     */
    private void moveToKind(NamedRef reference, LedgerKind kind) {
        Predicate<NamedRef> sameOid = ref -> ref.oid() == reference.oid();
        for (LedgerKind other : LedgerKind.values()) {
            if (other != LedgerKind.ALL) {
                ledgersByKind.get(other).extractIf(sameOid);
                if (visibleLedgersByKind.containsKey(other)) {
                    visibleLedgersByKind.get(other).extractIf(sameOid);
                }
            }
        }
        ledgersByKind.get(kind).inject(reference);
        if (visibleLedgersByKind.containsKey(kind) && hasAccess(reference.getRef())) {
            visibleLedgersByKind.get(kind).inject(reference);
        }
    }

    private void removeLedgers(Predicate<NamedRef> predicate) {

        // Unlike a move, the ALL lists are cleared of matches too.
        this.ledgersByKind.values().forEach(ledgers -> ledgers.extractIf(predicate));
        this.visibleLedgersByKind.values().forEach(ledgers -> ledgers.extractIf(predicate));
    }

    @NotNull
    public Ledger lookupLedger(LedgerRef ledgerRef) throws IdentifiableNotFoundException {

        // A non-FinancialPositionModel object raises ClassCastException here; the permission check
        // runs after the fetch.
        FinancialPositionModel financialPosition = (FinancialPositionModel) IdentifiableManager.current()
                .getIdentifiable(ledgerRef.oid);
        checkAccess(ledgerRef);
        return toLedger(financialPosition);
    }

    @NotNull
    private Ledger toLedger(FinancialPositionModel mdl) {

        // Stays null for anything other than a SubLedger, which gets its general ledger as parent.
        LedgerRef generalLedgerRef = null;

        if (mdl instanceof SubLedger) {
            GeneralLedger generalLedger = ((SubLedger) mdl).getGeneralLedger();
            generalLedgerRef = LedgerRef.of(generalLedger.getObjectID());
        }

        // An effectively final copy is needed because generalLedgerRef is reassigned and so cannot
        // be captured by the lambda.
        LedgerRef refToUse = generalLedgerRef;

        // Ledger construction runs inside ActorErrorWrapperUtil.wrapObjectCreation with
        // Failure::badRequest as the failure factory.
        return ActorErrorWrapperUtil.wrapObjectCreation(() -> new Ledger(LedgerRef.of(mdl.getObjectID()),
                mdl.getName().stringValue(), toLedgerType(mdl), refToUse), Failure::badRequest);
    }

    private static Ledger.LedgerType toLedgerType(FinancialPositionModel mdl) {
        // A general ledger flagged as statistic book maps to STATISTICAL_LEDGER, as a
        // StatisticModel does; any other model class ends in IllegalStateException.
        if (mdl instanceof GeneralLedger) {
            return ((GeneralLedger) mdl).isStatisticBook() ? Ledger.LedgerType.STATISTICAL_LEDGER
                    : Ledger.LedgerType.GENERAL_LEDGER;
        }
        if (mdl instanceof SubLedger) {
            return Ledger.LedgerType.SUBLEDGER;
        }
        if (mdl instanceof StatisticModel) {
            return Ledger.LedgerType.STATISTICAL_LEDGER;
        }
        throw new IllegalStateException("unknown ledger type: " + mdl.getClass().getName());
    }

    /**
     * Each of these accessors returns only the permitted refs of one kind, built on first use.
     */
    public RList<NamedRef> allLedgers() {
        return visibleLedgers(LedgerKind.ALL);
    }

    public RList<NamedRef> generalLedgers() {
        return visibleLedgers(LedgerKind.GENERAL_LEDGER);
    }

    public RList<NamedRef> subLedgers() {
        return visibleLedgers(LedgerKind.SUB_LEDGER);
    }

    public RList<NamedRef> schedules() {
        return visibleLedgers(LedgerKind.SCHEDULE);
    }

    public RList<NamedRef> statisticalLedgers() {
        return visibleLedgers(LedgerKind.STATISTICAL_BOOK);
    }

    @NotNull
    public IList<LedgerRef> getFilteredLedgerList(String searchString,
                                                  @NotNull WorkspaceRetrievalOptions requestOptions) {

        // Refs are gathered in a fixed order, schedules, subledgers, statistic books, general
        // ledgers, then explicitly requested ones, and access is checked again for each.
        IListSetBuilder<LedgerRef> ledgerRefs = IListSetBuilder.of();

        if (requestOptions.includeSchedules()) {
            ledgerRefs.injectAll(
                    schedules().map(namedRef -> (LedgerRef) namedRef.getRef()).filter(this::hasAccess));
        }

        if (requestOptions.includeSubledgers()) {
            ledgerRefs.injectAll(
                    subLedgers().map(namedRef -> (LedgerRef) namedRef.getRef()).filter(this::hasAccess));
        }

        if (requestOptions.includeStatisticBooks()) {
            ledgerRefs.injectAll(
                    statisticalLedgers().map(namedRef -> (LedgerRef) namedRef.getRef()).filter(this::hasAccess));
        }

        if (requestOptions.includeGeneralLedgers()) {
            ledgerRefs.injectAll(
                    generalLedgers().map(namedRef -> (LedgerRef) namedRef.getRef()).filter(this::hasAccess));
        }


        // A requested ref is added only when it is in the cached ALL list and accessible, so
        // unknown refs are dropped without error; each request scans the whole list.
        requestOptions.requestedLedgers().forEach(ref -> allLedgers().forEach(
                entry -> {
                    if (entry.getRef().equals(ref)) {
                        if (hasAccess(ref)) {

                            ledgerRefs.present(ref);
                        }
                    }
                }));

        // LedgerFilter then applies the search string and options to the gathered refs.
        return LedgerFilter.filterLedgers(ledgerRefs.build(), requestOptions, searchString);
    }

    public ISet<AccountRef> transferAccounts(LedgerRef ledgerRef) throws IdentifiableNotFoundException {

        // Unlike lookupLedger, access is checked before the fetch.
        checkAccess(ledgerRef);

        FinancialPositionModel ledger = (FinancialPositionModel) IdentifiableManager.current()
                .getIdentifiable(ledgerRef.oid);

        // Anything but a general ledger is rejected with a bad-request failure.
        if (!(ledger instanceof GeneralLedger)) {
            throw new ActorRuntimeException(
                    Failure.badRequest("The method 'transferAccounts' can only be called for general ledgers."));
        }

        ISetBuilder<AccountRef> result = ISetBuilder.of();

        // Walks every account of every subledger of this general ledger and keeps its
        // carried-forward account; accounts without one are skipped, and a carried-forward account
        // shared by several positions appears once because the result is a set.
        Iterator<?> accounts = AccountUtil.getAllAccountsFor(((GeneralLedger) ledger).getSubLedgers());
        while (accounts.hasNext()) {
            BookableAccount position = (BookableAccount) accounts.next();
            BookableAccount transferAccount = position.getGeneralLedgerCarriedForwardAccount();
            if (transferAccount != null) {
                result.present(AccountRef.of(transferAccount.getObjectID()));
            }
        }
        return result.build();
    }

    private void replaceRef(WList<NamedRef> list, NamedRef mutatedRef) {
        // Matches on oid only, because the edited ref may differ in name, icon or style; no match
        // leaves the list unchanged.
        int idx = list.indexOfFirstMatch(ref -> ref.oid() == mutatedRef.oid());
        if (idx > -1) {
            list.replaceAt(idx, mutatedRef);
        }
    }

    /**
     * Visible lists are not touched here.
     */
    private void addEntryToCaches(RMap.Entry<NamedRef, LedgerKind> entry) {
        ledgersByKind.get(LedgerKind.ALL).inject(entry.key());
        ledgersByKind.get(entry.value()).inject(entry.key());
    }

    /**
     * Keeps size and order: each entry is swapped for the replacement with the same oid, and an
     * entry without a replacement is kept as it is.
     */
    private void remapLedgerRefs(IMap<Long, NamedRef> replacements, WList<NamedRef> toModify) {
        toModify.reset(
                toModify.map(ref -> {
                    NamedRef replacement = replacements.get(ref.oid());
                    return replacement != null ? replacement : ref;
                }).collect(IList.collector()));
    }

    /**
     * Same mapping as LedgerKind.fromModel, but an unsupported type raises IllegalStateException
     * instead of a bad-request failure; used during the bulk load.
     */
    private LedgerKind kindOf(FinancialPositionModel mdl) {

        switch (mdl.getPositionModelType()) {
        case Sub_Ledger:
            return LedgerKind.SUB_LEDGER;
        case TransactionCategory:
            return LedgerKind.SCHEDULE;
        case General_Ledger:
            return ((GeneralLedger) mdl).isStatisticBook() ? LedgerKind.STATISTICAL_BOOK : LedgerKind.GENERAL_LEDGER;

        default:
            throw new IllegalStateException("Unsupported position type " + mdl.getPositionModelType() + "!");
        }
    }

    private WList<NamedRef> visibleLedgers(LedgerKind kind) {
        // Builds the list for a kind once, from the full cache filtered by hasAccess, and stores
        // it; later changes reach it only through the insert, update, move, remove and refresh
        // paths.
        return visibleLedgersByKind.presentReturningValue(kind,
                () -> ledgersByKind.get(kind).filter(ref -> this.hasAccess(ref.getRef())).collect(WList.collector()));
    }

    private void checkAccess(Ref ref) {
        // A denial becomes an ActorRuntimeException with NO_PERMISSION and a localized message
        // naming the oid.
        if (!hasAccess(ref)) {
            throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION,
                    DisplayDataFormatContextManager
                            .toDisplayString(UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
                                    .param("%1", Int64.valueOf(ref.oid)).build())));
        }
    }

    private boolean hasAccess(Ref ref) {
        // Access means the section access permission for the ref's oid, checked against the
        // session's security manager.
        return securityManager.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(ref.oid));
    }

    /**
     * ALL is a collecting bucket: fromModel and kindOf never return it, yet every cached ledger is
     * also stored under it.
     */
    private enum LedgerKind {
        GENERAL_LEDGER, STATISTICAL_BOOK, SUB_LEDGER, SCHEDULE, ALL;

        static LedgerKind fromModel(FinancialPositionModel ledger) {

            switch (ledger.getPositionModelType()) {

            case Sub_Ledger:
                return SUB_LEDGER;
            case TransactionCategory:
                return SCHEDULE;
            case General_Ledger:
                return ((GeneralLedger) ledger).isStatisticBook() ? STATISTICAL_BOOK : GENERAL_LEDGER;
            default:
                throw new ActorRuntimeException(Failure.badRequest("Unsupported type " + ledger.getPositionModelType() + "!"));
            }
        }
    }
}
