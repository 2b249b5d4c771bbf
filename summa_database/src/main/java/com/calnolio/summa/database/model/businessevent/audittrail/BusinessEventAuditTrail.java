/*
 * Keeps a business-event audit trail's scope and uses it to decide whether a booking entry, or an
 * area, valuation level delta and month, is authorized before the inherited month check runs. The
 * scope has four parts: explicitly selected financial areas, selected accounting and consolidation
 * folders, the subsidiary areas found beneath those folders, and valuation level deltas, each with
 * an "all" flag where one applies. As a persistent listener it drops killed subjects and rebuilds
 * the subsidiary set when a watched subject changes or gains a child. subjectMovedAway records a
 * moved folder in subjectMoving, and the next subjectAdded reads it and resets it. The scope is
 * exchanged with the UI as panel-data maps and is written to and read from XML under matching tag
 * names.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.misc.PersistentLinkedSet;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevelStateOpenMonths;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder;
import com.calnolio.summa.database.model.legalconsolidation.SchukoStornoBookingData;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointEntryContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.DefaultConsolidatableElementTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.time.point.Month;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * The persistent {@link BusinessEvent}-specific {@link AuditTrail}
 * implementation.
 * </p>
 * <p>
 * Besides the explicitly selected areas it keeps track of subsidiary areas,
 * i.e. the areas underneath the selected accounting and consolidation area
 * folders.
 * </p>
 */
public class BusinessEventAuditTrail extends AuditTrail implements
        PersistentListener, DefaultObjectGraphMember {

    /**
     * The areas explicitly selected for this Audit Trail.
     */
    private PersistentLinkedSet<FinancialArea> financialAreas;

    /**
     * The areas underneath the selected accounting and consolidation area
     * folders.
     */
    private PersistentLinkedSet<FinancialArea> subsidiaryFinancialAreas;

    // selected folders
    private PersistentLinkedSet<PersistentAccountingAreaFolder> accountingAreaFolders;
    /**
     * Selected consolidation-side folders. The element type is broad, so any
     * AbstractConsolidatableElement can be stored here. getConsolidationAreaFolders passes on only
     * group folders, groups and consolidation area folders, and maps every other entry to null.
     */
    private PersistentLinkedSet<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>> consolidationAreaFolders;

    /**
     * Non-null only between a subjectMovedAway for a selected folder and the next subjectAdded,
     * which reads it and then clears it.
     */
    private PersistentListenerSubject subjectMoving;

    /**
     * When true, isAuthorizedArea accepts every area whatever the sets hold, and setAreas empties
     * the explicit selection. It starts as true in every constructor and when the XML attribute is
     * absent.
     */
    private boolean areAllFinancialAreas;

    /**
     * The list's contents and the flag below are compared together in setValuationLevelDeltas. If
     * neither differs from the requested values, no change event is fired.
     */
    private PersistentList<ValuationLevelDelta> valuationLevelDeltas;

    /**
     * When true, isAuthorizedDelta accepts any delta, and setValuationLevelDeltas stores an empty
     * list.
     */
    private boolean areAllValuationLevelDeltas;

    /**
     * Copy constructor.
     */
    private BusinessEventAuditTrail(BusinessEventAuditTrail source) {
        // New collections are created and then filled from the source's contents instead of being
        // assigned. Later edits to either trail's sets therefore do not show in the other's.
        super(source);

        financialAreas = new PersistentLinkedSet<FinancialArea>();
        subsidiaryFinancialAreas = new PersistentLinkedSet<FinancialArea>();

        accountingAreaFolders = new PersistentLinkedSet<PersistentAccountingAreaFolder>();
        consolidationAreaFolders = new PersistentLinkedSet<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>>();

        // A move pending on the source is not carried over to the copy.
        subjectMoving = null;
        areAllFinancialAreas = true;
        valuationLevelDeltas = new PersistentArrayList<ValuationLevelDelta>();
        areAllValuationLevelDeltas = true;

        // These lines overwrite the defaults set just above with the source's selections and
        // flags. The defaults only matter if the source is empty.
        financialAreas.addAll(source.financialAreas.getList());
        subsidiaryFinancialAreas.addAll(source.subsidiaryFinancialAreas
                .getList());
        accountingAreaFolders.addAll(source.accountingAreaFolders.getList());
        consolidationAreaFolders.addAll(source.consolidationAreaFolders
                .getList());
        areAllFinancialAreas = source.areAllFinancialAreas;
        valuationLevelDeltas.addAll(source.valuationLevelDeltas);
        areAllValuationLevelDeltas = source.areAllValuationLevelDeltas;

        // The copy carries the source's time level, so the open-months state is told about it just
        // as for a newly created trail.
        notifyTimeLevelChanged();
    }

    /**
     * All collections must exist before readXmlExtras runs, because it adds the loaded OIDs into
     * them. Unlike the other two constructors, this one does not notify the open-months state.
     */
    BusinessEventAuditTrail(LNElement e, XMLReader xmlReader) {
        super(e, xmlReader);
        financialAreas = new PersistentLinkedSet<FinancialArea>();
        subsidiaryFinancialAreas = new PersistentLinkedSet<FinancialArea>();

        accountingAreaFolders = new PersistentLinkedSet<PersistentAccountingAreaFolder>();
        consolidationAreaFolders = new PersistentLinkedSet<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>>();
        subjectMoving = null;
        areAllFinancialAreas = true;
        valuationLevelDeltas = new PersistentArrayList<ValuationLevelDelta>();
        areAllValuationLevelDeltas = true;

        // Here the flags are replaced by the XML attributes, and the sets are filled from the tags
        // written by writeElement.
        readXmlExtras(e, xmlReader);
    }

    /**
     * A new trail authorizes all areas and all deltas, because both flags are true and all
     * selections are empty.
     */
    public BusinessEventAuditTrail(Name name, AuditTrailFolder parent,
            boolean type, boolean visibility) {
        super(name, parent, type, visibility);
        financialAreas = new PersistentLinkedSet<FinancialArea>();
        subsidiaryFinancialAreas = new PersistentLinkedSet<FinancialArea>();

        accountingAreaFolders = new PersistentLinkedSet<PersistentAccountingAreaFolder>();
        consolidationAreaFolders = new PersistentLinkedSet<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>>();
        subjectMoving = null;
        areAllFinancialAreas = true;
        valuationLevelDeltas = new PersistentArrayList<ValuationLevelDelta>();
        areAllValuationLevelDeltas = true;

        notifyTimeLevelChanged();
    }

    /**
     * Only the explicit selection is filtered here; subsidiary consolidation areas come from
     * getSubsidiaryConsolidationAreas. The filter yields null for any area that is not a
     * ConsolidationArea.
     */
    public List<ConsolidationArea> getConsolidationAreas() {
        List<ConsolidationArea> result = IteratorUtil
                .buildList(new IteratorUtil.TypeFilterIterator<ConsolidationArea, FinancialArea>(
                        financialAreas.getList().iterator()) {
                    @Override
                    public ConsolidationArea filter(FinancialArea element) {
                        return element instanceof ConsolidationArea ? (ConsolidationArea) element
                                : null;
                    }
                });
        return result;
    }

    @NotNull
    Iterator<FinancialArea> financialAreaIterator() {
        // Chains the explicit areas first and then the subsidiary areas. areAllFinancialAreas is
        // not consulted, so when that flag is true this still yields only the stored sets.
        return new IteratorUtil.MultipleIterator(new Iterator[] {
                financialAreas.getList().iterator(),
                subsidiaryFinancialAreas.getList().iterator() });
    }

    public boolean isUsedForAllFinancialAreas() {
        return areAllFinancialAreas;
    }

    public boolean isUsedForAllValuationLevelDeltas() {
        return areAllValuationLevelDeltas;
    }

    @NotNull
    public List<ValuationLevelDelta> getRelatedValuationLevelDeltas() {
        // This is a read-only view of the live list, so callers see later changes but cannot
        // modify it.
        return Collections.unmodifiableList(valuationLevelDeltas);
    }

    @Override
    protected AuditTrailCheckPointEntryContainer createContainerForCheckPointEntry(
            AuditTrailCheckPointEntry entry) {
        // The cast depends on both createNavigatableWrapper methods producing
        // KilledBusinessEventWrapper. Any other wrapper type would throw ClassCastException here.
        KilledBusinessEventWrapper beEntry = (KilledBusinessEventWrapper) entry
                .getIdentfiableWrapper();

        // The two link arguments may be null, according to the OrNull factory methods, while the
        // names are always passed.
        return new AuditTrailCheckPointEntryContainer(
                entry.getCreateInfo().createContainer(),
                beEntry.getBusinessEventName(),
                beEntry.createBusinessEventLinkOrNull(),
                beEntry.getAccountingAreaName(),
                beEntry.createAccountingAreaLinkOrNull());
    }

    // PersistentListener
    @Override
    public void register(@NotNull ListenerRegistrationHelper helper) {
        // Registers on every element of all five collections, so each area, folder and delta can
        // raise the kill, change, add and move callbacks below.
        helper.registerAll(financialAreas.getList());
        helper.registerAll(subsidiaryFinancialAreas.getList());
        helper.registerAll(accountingAreaFolders.getList());
        helper.registerAll(consolidationAreaFolders.getList());
        helper.registerAll(valuationLevelDeltas);
    }

    @Override
    public void subjectKilled(@NotNull PersistentListenerSubject killedSubject) {
        // The collections are checked in this order, and only the first one that holds the killed
        // subject loses it.
        if (financialAreas.contains(killedSubject)) {
            financialAreas.remove(killedSubject);
        } else if (subsidiaryFinancialAreas.contains(killedSubject)) {
            subsidiaryFinancialAreas.remove(killedSubject);
        } else if (valuationLevelDeltas.contains(killedSubject)) {
            valuationLevelDeltas.remove(killedSubject);
        } else if (accountingAreaFolders.contains(killedSubject)) {
            accountingAreaFolders.remove(killedSubject);
        } else if (consolidationAreaFolders.contains(killedSubject)) {
            consolidationAreaFolders.remove(killedSubject);
        }
        // A model edit event is scheduled even when none of the collections held the subject.
        scheduleModelEditEvent();
    }

    @Override
    public void subjectChanged(PersistentListenerSubject subject) {
        // Clearing before refilling lets areas that left a folder drop out. For example, with
        // folder F holding areas A and B, a change after B leaves F rebuilds the set as [A].
        // Explicit selections are not touched.
        subsidiaryFinancialAreas.clear();
        subsidiaryFinancialAreas.addAll(collectAreas(accountingAreaFolders));
        subsidiaryFinancialAreas
                .addAll(collectAreas(consolidationAreaFolders));
        scheduleModelEditEvent();
    }

    @Override
    public void subjectAdded(@NotNull PersistentListenerSubject parent,
            @Nullable DefaultIdentifiable addedToParent) {
        // The same rebuild as in subjectChanged, so a newly added child area under a selected
        // folder joins the subsidiary set.
        subsidiaryFinancialAreas.clear();
        subsidiaryFinancialAreas.addAll(collectAreas(accountingAreaFolders));
        subsidiaryFinancialAreas
                .addAll(collectAreas(consolidationAreaFolders));

        // A folder that was moved away is added back to its folder set only when the subject that
        // received a child equals the remembered one. An accounting folder must also be a
        // PersistentAccountingAreaFolder to qualify.
        if (subjectMoving != null) {
            if (parent instanceof PersistentAccountingAreaFolder
                    && subjectMoving.equals(parent)) {
                accountingAreaFolders
                        .add((PersistentAccountingAreaFolder) parent);
            } else if (parent instanceof AbstractConsolidatableElement<?>) {
                if (subjectMoving.equals(parent)) {
                    consolidationAreaFolders
                            .add((AbstractConsolidatableElement<? extends ConsolidatableElement<?>>) parent);
                }
            }
            // The remembered subject is reset after any add, whether or not it matched. It
            // therefore affects only the first subjectAdded after the move.
            subjectMoving = null;

        }

        // The parent is cast unconditionally. If it is in one of the selection sets and now lies
        // below another selected folder, removeNestedAreas drops it from that set.
        removeNestedAreas((AbstractConsolidatableElement<? extends ConsolidatableElement<?>>) parent);

        scheduleModelEditEvent();
    }

    @Override
    public boolean subjectMovedAway(@NotNull PersistentListenerSubject subject) {
        // The explicit and folder sets keep a subject that is moved away. Only the subsidiary set
        // loses it, and true is returned only in that case.
        if (accountingAreaFolders.contains(subject)
                || consolidationAreaFolders.contains(subject)) {
            // remembered so that subjectAdded can put it back into its folder set
            subjectMoving = subject;
        }
        if (subject instanceof FinancialArea
                && subsidiaryFinancialAreas.contains(subject)) {
            subsidiaryFinancialAreas.remove(subject);
            return true;
        }
        return false;
    }

    @Override
    public short getChangeEventCategoryID() {
        return 114;
    }

    /**
     * {@inheritDoc} Also notifies {@link TimeLevelStateOpenMonths} of the time
     * level change.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> changeHints) {
        // The base kill runs first, then the open-months state is told, so it sees the trail's
        // kill.
        super.doKill(changeHints);

        notifyTimeLevelChanged();

    }

    @Override
    protected KillableIdentifiableWrapper createNavigatableWrapper(
            Identifiable someElement) {
        // Every element wrapped by this trail is expected to be a BusinessEvent; any other
        // Identifiable would fail this cast.
        return new KilledBusinessEventWrapper((BusinessEvent) someElement);
    }

    @Override
    protected KillableIdentifiableWrapper createNavigatableWrapperByXML(
            LNElement element) {
        return new KilledBusinessEventWrapper(element);
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        // These keys must match the keys read in setPanelData. Folders of both kinds go through
        // toConsolidationAreaViews, which builds each folder's child tree. Accounting areas get
        // views that carry their parent, while subsidiary and consolidation areas get plain views.
        Map<String, Object> result = super.getPanelData();
        result.put("accountingAreas",
                toAccountingAreaViews(getAccountingAreas()));
        result.put("accountingAreaFolders",
                toConsolidationAreaViews(getAccountingAreaFolders()));
        result.put("subsidiaryAccountingAreas",
                SarahServerUtil.convertToIdentifiableViewArrayList(getSubsidiaryAccountingAreas()));
        result.put("consolidationAreas",
                SarahServerUtil.convertToIdentifiableViewArrayList(getConsolidationAreas()));
        result.put("subsidiaryConsolidationAreas",
                SarahServerUtil.convertToIdentifiableViewArrayList(getSubsidiaryConsolidationAreas()));
        result.put("consolidationAreaFolders",
                toConsolidationAreaViews(getConsolidationAreaFolders()));
        result.put("areAllFinancialAreas", areAllFinancialAreas);
        result.put("valuationLevels",
                SarahServerUtil.convertToIdentifiableViewArrayList(valuationLevelDeltas));
        result.put("areAllValuationLevels", areAllValuationLevelDeltas);
        result.put("type", AuditTrailType.BusinessEvent);
        return result;
    }

    @Override
    public void setPanelData(@NotNull Map<String, Object> currentValues) {
        // The map must hold every key read below, with Boolean flags, or unboxing throws
        // NullPointerException. When a flag is true, setAreas and setValuationLevelDeltas empty
        // the passed lists in place, so those lists must be modifiable.
        super.setPanelData(currentValues);

        @SuppressWarnings("unchecked")
        List<AccountingArea> accountingAreas = (List<AccountingArea>) currentValues
                .get("accountingAreas");
        @SuppressWarnings("unchecked")
        List<AccountingArea> subsidiaryAccountingAreas = (List<AccountingArea>) currentValues
                .get("subsidiaryAccountingAreas");
        @SuppressWarnings("unchecked")
        List<PersistentAccountingAreaFolder> accountingAreaFolders = (List<PersistentAccountingAreaFolder>) currentValues
                .get("accountingAreaFolders");
        @SuppressWarnings("unchecked")
        List<ConsolidationArea> subsidiaryConsolidationAreas = (List<ConsolidationArea>) currentValues
                .get("subsidiaryConsolidationAreas");
        @SuppressWarnings("unchecked")
        List<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>> consolidationAreaFolders = (List<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>>) currentValues
                .get("consolidationAreaFolders");
        // setAreas and setValuationLevelDeltas each return early when nothing changed.
        // replaceAreaSets has no such check, so one call can produce one, two or three change
        // events.
        setAreas(
                ((Boolean) currentValues.get("areAllFinancialAreas"))
                        .booleanValue(), accountingAreas,
                (List<ConsolidationArea>) currentValues
                        .get("consolidationAreas"));
        @SuppressWarnings("unchecked")
        List<ValuationLevelDelta> valuationLevels = (List<ValuationLevelDelta>) currentValues
                .get("valuationLevels");
        setValuationLevelDeltas(
                ((Boolean) currentValues.get("areAllValuationLevels"))
                        .booleanValue(), valuationLevels);
        // The subsidiary sets are taken from the panel as given, not recomputed from the folders.
        // They stay as supplied until the next subjectChanged or subjectAdded rebuild.
        replaceAreaSets(subsidiaryAccountingAreas, accountingAreaFolders,
                subsidiaryConsolidationAreas, consolidationAreaFolders);
        // Notified after all scope changes are applied, since the base call may also have changed
        // the time level.
        notifyTimeLevelChanged();
    }

    @Override
    public BusinessEventAuditTrail createCopy() {
        // Uses the private copy constructor, which copies the selections and notifies the
        // open-months state.
        return new BusinessEventAuditTrail(this);
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        // a business event audit trail never rejects being killed
    }

    /**
     * Checks whether this Audit Trail authorizes the passed booking entry.
     */
    boolean authorizesBookingEntry(@NotNull BookingEntry bookingEntry) {
        // check area entitlement
        if (!isAuthorizedArea(bookingEntry.getProfitCenter().getFinancialArea())) {
            // Area entitlement is checked against the profit center's area. The final inherited
            // check below uses the business event's area instead.
            return false;
        }

        // check valuation level entitlement
        if (!isAuthorizedDelta(bookingEntry.getValuationLevel())) {
            return false;
        }

        // Once the area and delta checks pass, entries whose additional booking data is a
        // SchukoStornoBookingData are authorized without the inherited month check.
        if (bookingEntry.getAdditionalBookingData() instanceof SchukoStornoBookingData) {
            return true;
        }

        // The booking day is converted to a Month through Month.TYPE and then to the month type
        // that the inherited authorizes expects.
        return super.authorizes(bookingEntry.getBusinessEvent()
                .getFinancialArea(), LisaTimeLegacyUtil
                .dataMonthToLisaMonth((Month) Month.TYPE
                        .convert((Data) bookingEntry.getDay())));
    }

    /**
     * Checks whether this Audit Trail authorizes the passed area, valuation
     * level delta and month.
     */
    boolean authorizesAreaDeltaMonth(@NotNull FinancialArea area,
            @NotNull ValuationLevelDelta delta, @NotNull Month month) {
        // check area entitlement
        if (!isAuthorizedArea(area)) {
            // The order matches authorizesBookingEntry: area, then delta, then the inherited area
            // and month check.
            return false;
        }

        // check valuation level entitlement
        if (!isAuthorizedDelta(delta)) {
            return false;
        }

        // Unlike the booking-entry path, the same area that passed the entitlement check is handed
        // to the inherited check.
        return super.authorizes(area, LisaTimeLegacyUtil.dataMonthToLisaMonth(month));
    }

    // --- INTERNAL:

    /**
     * Removes the passed area from the set it is registered in if it is
     * nested in another folder of the same kind of set.
     */
    private void removeNestedAreas(
            @NotNull
            AbstractConsolidatableElement<? extends ConsolidatableElement<?>> area) {
        // Only the set that first contains the area is examined. An explicit area is removed when
        // it lies below any selected accounting or consolidation folder, while a folder is
        // compared only with folders of its own set. For example, with accounting folders F1 and
        // F2 selected and F2 a child of F1, a call for F2 removes F2.
        if (financialAreas.contains(area)) {
            for (PersistentAccountingAreaFolder parentCandidate : accountingAreaFolders
                    .getList()) {
                if (area != parentCandidate
                        && isDescendantOf(area, parentCandidate)) {
                    financialAreas.remove(area);
                }
            }
            for (AbstractConsolidatableElement<? extends ConsolidatableElement<?>> parentCandidate : consolidationAreaFolders
                    .getList()) {
                if (area != parentCandidate
                        && isDescendantOf(area, parentCandidate)) {
                    financialAreas.remove(area);
                }
            }
        } else if (accountingAreaFolders.contains(area)) {
            for (PersistentAccountingAreaFolder parentCandidate : accountingAreaFolders
                    .getList()) {
                if (area != parentCandidate
                        && isDescendantOf(area, parentCandidate)) {
                    accountingAreaFolders.remove(area);
                }
            }
        } else if (consolidationAreaFolders.contains(area)) {
            for (AbstractConsolidatableElement<? extends ConsolidatableElement<?>> parentCandidate : consolidationAreaFolders
                    .getList()) {
                if (area != parentCandidate
                        && isDescendantOf(area, parentCandidate)) {
                    consolidationAreaFolders.remove(area);
                }
            }
        }
    }

    /**
     * INTERNAL Checks whether the first parameter is a descendant of the
     * second parameter.
     *
     * @param childCandidate
     *            the candidate for being a descendant
     * @param parentCandidate
     *            the candidate for being an ancestor of the first one
     * 
     * @return <code>true</code> if <code>childCandidate</code> is a
     *         descendant of <code>parentCandidate</code>, <code>false</code>
     *         if not
     */
    private boolean isDescendantOf(
            AbstractConsolidatableElement<? extends ConsolidatableElement<?>> childCandidate,
            AbstractConsolidatableElement<? extends ConsolidatableElement<?>> parentCandidate) {
        // Walks up one parent per call through getParent_2, so the recursion depth equals the
        // nesting depth. It returns false on reaching the root and compares by identity.
        AbstractConsolidatableElement<? extends ConsolidatableElement<?>> parent = (AbstractConsolidatableElement<? extends ConsolidatableElement<?>>) childCandidate
                .getChildParentSupport().getParent_2();

        if (parent == null) {
            return false;
        } else if (parent == parentCandidate) {
            return true;
        } else {
            return isDescendantOf(parent, parentCandidate);
        }
    }

    /**
     * INTERNAL Collects and returns areas which are underneath the provided set
     * of folders.
     *
     * @param folders
     *            to retrieve the areas of
     *
     * @return the list of the areas that are nested in the passed set of
     *         folders
     */
    private List<FinancialArea> collectAreas(
            PersistentLinkedSet<? extends AbstractConsolidatableElement<? extends ConsolidatableElement<?>>> folders) {
        // Results are concatenated folder by folder. An area below two selected folders, for
        // example one folder nested in another, appears in the list once for each of them.
        List<FinancialArea> collectedAreas = new ArrayList<FinancialArea>();
        List<? extends AbstractConsolidatableElement<? extends ConsolidatableElement<?>>> sourceFolders = folders
                .getList();
        for (AbstractConsolidatableElement<? extends ConsolidatableElement<?>> o : sourceFolders) {
            collectedAreas.addAll(collectAreasUnder(o));
        }
        return collectedAreas;
    }

    /**
     * INTERNAL: Collects and returns all areas which are underneath the
     * provided folder.
     */
    @NotNull
    private List<FinancialArea> collectAreasUnder(
            @NotNull final AbstractConsolidatableElement<? extends ConsolidatableElement<?>> folder) {
        // The children are copied into a new list, so sorting here does not reorder the folder's
        // own children.
        final boolean sortAlphabetically = folder.getChildParentSupport()
                .isSortAlphabetically();
        final List<FinancialArea> areas = new ArrayList<FinancialArea>();
        final List<ConsolidatableElement<?>> children = new ArrayList<ConsolidatableElement<?>>(
                folder.getChildParentSupport().getSortableChildren());

        if (sortAlphabetically) {
            // The sort uses the lowercased name, so "Beta" and "alpha" sort as alpha then Beta.
            // The sort is stable, so equal names keep their original order.
            children.sort(Comparator.comparing(o -> o.getName_2()
                    .stringValue()
                    .toLowerCase()));
        }

        // recursively collecting all areas of the folder
        for (ConsolidatableElement<? extends ConsolidatableElement<?>> child : children) {
            // The walk is depth-first: a subfolder's areas are placed where the subfolder stands
            // among its siblings. Children that are neither areas nor folders are skipped.
            if (isAreaElement(child)) {
                areas.add((FinancialArea) child);
            } else if (isFolderElement(child)) {
                areas.addAll(collectAreasUnder((AbstractConsolidatableElement<? extends ConsolidatableElement<?>>) child));
            }
        }
        return areas;
    }

    private boolean isFolderElement(
            @NotNull ConsolidatableElement<? extends ConsolidatableElement<?>> element) {
        // These four types count as folders for the recursion in collectAreasUnder; addChildViews
        // repeats the same test.
        if (element instanceof PersistentAccountingAreaFolder
                || element instanceof PersistentGroupFolder
                || element instanceof PersistentGroup
                || element instanceof PersistentConsolidationAreaFolder) {
            return true;
        }
        return false;
    }

    private boolean isAreaElement(
            @NotNull ConsolidatableElement<? extends ConsolidatableElement<?>> element) {
        // Only these two types are gathered as areas in collectAreasUnder; nothing else is
        // collected as an area.
        return element instanceof PersistentAccountingArea
                || element instanceof PersistentConsolidationArea;
    }

    /**
     * INTERNAL Creates the VIEW for the passed list of accounting areas.
     *
     * @param accountingAreas
     *            to get the VIEW for
     *
     * @return the list of the VIEW objects pertaining to the accounting areas
     *         passed as parameter
     */
    private List<? extends IdentifiableView> toAccountingAreaViews(
            List<AccountingArea> accountingAreas) {
        // The view at index i is paired with the area at index i, so the conversion must keep the
        // list's order and size. Each view gets its area's parent view as parent, or null when
        // there is none.
        List<? extends IdentifiableView> result = SarahServerUtil.convertToIdentifiableViewArrayList(accountingAreas);
        for (int i = 0; i < result.size(); i++) {
            ((TreeDataNode) result.get(i))
                    .setParent((TreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(((ConsolidatableElement<AccountingAreaElement>) accountingAreas
                            .get(i)).getChildParentSupport().getParent_2()));
        }

        return result;
    }

    /**
     * INTERNAL Creates the VIEWs for the passed list of folders and their
     * children, preserving the tree structure.
     *
     *
     * @param folders
     *            to get the VIEW for
     *
     * @return the list of the VIEW objects pertaining to the passed folders
     *
     * @throws IllegalStateException
     *             if the views are not in the same order as the passed list
     *             elements (snh)
     */
    @NotNull
    private List<? extends IdentifiableView> toConsolidationAreaViews(
            @NotNull List<ConsolidatableElement<? extends ConsolidatableElement<?>>> folders) {
        // An empty input returns early with a new empty list.
        if (folders.size() == 0) {
            return new ArrayList<IdentifiableView>();
        }
        List<? extends IdentifiableView> result = SarahServerUtil.convertToIdentifiableViewArrayList(folders);

        for (int i = 0; i < result.size(); i++) {
            // Each view is cast to the tree-node type so that its parent can be set and child
            // views attached.
            DefaultConsolidatableElementTreeDataNode parent = (DefaultConsolidatableElementTreeDataNode) result.get(i);
            ConsolidatableElement<? extends ConsolidatableElement<?>> folder = folders
                    .get(i);

            // The parent is set before the order check below, so a view may already carry its
            // parent when the check throws.
            parent.setParent((TreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(folder
                    .getChildParentSupport().getParent_2()));

            // This guards the index pairing: if the view at position i is not for the folder at
            // position i, an exception is thrown instead of attaching the wrong children.
            if (parent.getObjectID() != folder.getObjectID()) {
                throw new IllegalStateException("snh: children in wrong order");
            }

            // Children are added in the folder's sortable-children order, without the alphabetical
            // re-sort used in collectAreasUnder.
            addChildViews(parent, folder);

        }
        return result;
    }

    /**
     * INTERNAL Adds the VIEWs of the children of the passed folder to the
     * <code>parent</code>, descending into child folders.
     */
    private void addChildViews(
            @NotNull final DefaultConsolidatableElementTreeDataNode parent,
            @NotNull final ConsolidatableElement<? extends ConsolidatableElement<?>> folder) {
        for (Object entity : folder.getChildParentSupport()
                .getSortableChildren()) {
            // A fresh view is built for every child; areas and other non-folder children are
            // attached as leaves.
            TreeDataNode child = (TreeDataNode) ((ConsolidatableElement<?>) entity)
                    .createIdentifiableView();

            if (entity instanceof PersistentAccountingAreaFolder
                    || entity instanceof PersistentGroupFolder
                    || entity instanceof PersistentGroup
                    || entity instanceof PersistentConsolidationAreaFolder) {
                // A folder child's subtree is filled before the child is attached to its parent.
                addChildViews((DefaultConsolidatableElementTreeDataNode) child,
                        (ConsolidatableElement<?>) entity);
            }
            parent.addChild(child);
        }

    }

    /**
     * INTERNAL: Gets the list of the currently registered accounting areas.
     */
    @NotNull
    private List<AccountingArea> getAccountingAreas() {
        // Only explicit areas are included; subsidiary accounting areas come from
        // getSubsidiaryAccountingAreas. The filter yields null for any non-accounting area.
        List<AccountingArea> result = IteratorUtil
                .buildList(new IteratorUtil.TypeFilterIterator<AccountingArea, FinancialArea>(
                        financialAreas.getList().iterator()) {
                    @Override
                    public AccountingArea filter(FinancialArea element) {
                        return element instanceof AccountingArea ? (AccountingArea) element
                                : null;
                    }
                });
        return result;
    }

    /**
     * INTERNAL: Gets the list of the currently registered accounting area
     * folders.
     */
    @NotNull
    private List<ConsolidatableElement<? extends ConsolidatableElement<?>>> getAccountingAreaFolders() {
        // The filter returns every element unchanged; it only widens the element type to the one
        // toConsolidationAreaViews accepts.
        List<ConsolidatableElement<? extends ConsolidatableElement<?>>> result = IteratorUtil
                .buildList(new IteratorUtil.TypeFilterIterator<ConsolidatableElement<? extends ConsolidatableElement<?>>, PersistentAccountingAreaFolder>(
                        accountingAreaFolders.getList().iterator()) {
                    @Override
                    public PersistentAccountingAreaFolder filter(
                            PersistentAccountingAreaFolder element) {
                        return element;
                    }
                });

        return result;
    }

    /**
     * INTERNAL: Gets the list of the currently registered consolidation area
     * folders.
     */
    @NotNull
    private List<ConsolidatableElement<? extends ConsolidatableElement<?>>> getConsolidationAreaFolders() {
        List<ConsolidatableElement<? extends ConsolidatableElement<?>>> result = IteratorUtil
                .buildList(new IteratorUtil.TypeFilterIterator<ConsolidatableElement<? extends ConsolidatableElement<?>>, AbstractConsolidatableElement<? extends ConsolidatableElement<?>>>(
                        consolidationAreaFolders.getList().iterator()) {
                    @Override
                    public ConsolidatableElement<? extends ConsolidatableElement<?>> filter(
                            AbstractConsolidatableElement<? extends ConsolidatableElement<?>> element) {
                        // Only group folders, groups and consolidation area folders map to a
                        // non-null value here. Other entries of consolidationAreaFolders get null.
                        if (element instanceof PersistentGroupFolder
                                || element instanceof PersistentGroup
                                || element instanceof PersistentConsolidationAreaFolder) {
                            return (ConsolidatableElement<? extends ConsolidatableElement<?>>) element;
                        } else {
                            return null;
                        }
                    }
                });

        return result;
    }

    /**
     * INTERNAL: Gets the list of the currently registered subsidiary accounting
     * areas.
     */
    @NotNull
    private List<AccountingArea> getSubsidiaryAccountingAreas() {
        // This mirrors getAccountingAreas but reads the subsidiary set.
        List<AccountingArea> result = IteratorUtil
                .buildList(new IteratorUtil.TypeFilterIterator<AccountingArea, FinancialArea>(
                        subsidiaryFinancialAreas.getList().iterator()) {
                    @Override
                    public AccountingArea filter(FinancialArea element) {
                        return element instanceof AccountingArea ? (AccountingArea) element
                                : null;
                    }
                });
        return result;
    }

    /**
     * INTERNAL: Gets the list of the currently registered subsidiary
     * consolidation areas.
     */
    @NotNull
    private List<ConsolidationArea> getSubsidiaryConsolidationAreas() {
        // This mirrors getConsolidationAreas but reads the subsidiary set.
        List<ConsolidationArea> result = IteratorUtil
                .buildList(new IteratorUtil.TypeFilterIterator<ConsolidationArea, FinancialArea>(
                        subsidiaryFinancialAreas.getList().iterator()) {
                    @Override
                    public ConsolidationArea filter(FinancialArea element) {
                        return element instanceof ConsolidationArea ? (ConsolidationArea) element
                                : null;
                    }
                });
        return result;
    }

    /**
     * @param newIsAll
     *            whether all areas are used
     * @param newAccountingAreas
     *            the new accounting areas (cleared if {@code newIsAll} is
     *            {@code true})
     * @param newConsolidationAreas
     *            the new consolidation areas (cleared if {@code newIsAll} is
     *            {@code true})
     *
     */
    private void setAreas(boolean newIsAll,
            @NotNull List<AccountingArea> newAccountingAreas,
            @NotNull List<ConsolidationArea> newConsolidationAreas) {
        // The caller's lists are emptied in place, so with the flag set the explicit selection
        // becomes empty.
        if (newIsAll) {
            newAccountingAreas.clear();
            newConsolidationAreas.clear();
        }

        // The early-exit test compares a copy of the current set with the new lists. For current
        // {A, B} with new [A] and [B], both are contained, both removeAll calls change the copy
        // and it ends empty, so nothing is done. An empty new list makes its removeAll return
        // false, so the method goes on to rewrite the set and fire events.
        List<FinancialArea> areasToDelete = new ArrayList<FinancialArea>(
                financialAreas.getList());
        if (areAllFinancialAreas == newIsAll
                && areasToDelete.containsAll(newAccountingAreas)
                && areasToDelete.containsAll(newConsolidationAreas)
                && areasToDelete.removeAll(newAccountingAreas)
                && areasToDelete.removeAll(newConsolidationAreas)
                && areasToDelete.isEmpty()) {
            return;
        }
        // The explicit set is rewritten as a whole. Subsidiary areas and folders are handled
        // separately in replaceAreaSets.
        financialAreas.clear();
        financialAreas.addAll(newAccountingAreas);
        financialAreas.addAll(newConsolidationAreas);
        areAllFinancialAreas = newIsAll;
        // This runs after the collections change and before the change event is created.
        fireListenerModified();

        ChangeEventService.get().create(this, 1007,
                new ChangeEventParameter[0]);
        scheduleModelEditEvent();
    }

    private void setValuationLevelDeltas(boolean newIsAll,
            @NotNull List<ValuationLevelDelta> newEntries) {
        if (newIsAll) {
            newEntries.clear();
        }
        // The method returns early only when equals reports the stored list equal to the new one
        // and the flag is unchanged.
        if (valuationLevelDeltas.equals(newEntries)
                && areAllValuationLevelDeltas == newIsAll) {
            return;
        }
        // The stored list is replaced in full by the new entries, in the order given.
        valuationLevelDeltas.clear();
        valuationLevelDeltas.addAll(newEntries);
        areAllValuationLevelDeltas = newIsAll;
        fireListenerModified();

        ChangeEventService
                .get()
                .create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
    }

    /**
     * INTERNAL: Replaces the current sets of subsidiary- and folder-areas by
     * the one passed as parameter. This is needed for {@link #setPanelData(Map)
     * setting the UI editable data}.
     */
    private void replaceAreaSets(
            @NotNull List<AccountingArea> newSubsidiaryAccountingAreas,
            @NotNull List<PersistentAccountingAreaFolder> newAccountingAreaFolders,
            @NotNull List<ConsolidationArea> newSubsidiaryConsolidationAreas,
            @NotNull List<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>> newConsolidationAreaFolders) {
        // All three sets are cleared and refilled with no check for equality, so every call fires
        // the listener, change and edit events.
        subsidiaryFinancialAreas.clear();
        accountingAreaFolders.clear();
        consolidationAreaFolders.clear();

        subsidiaryFinancialAreas.addAll(newSubsidiaryAccountingAreas);
        subsidiaryFinancialAreas.addAll(newSubsidiaryConsolidationAreas);

        accountingAreaFolders.addAll(newAccountingAreaFolders);
        consolidationAreaFolders.addAll(newConsolidationAreaFolders);

        fireListenerModified();

        ChangeEventService
                .get()
                .create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
    }

    /**
     * INTERNAL: Checks whether the passed area is an entitled area for this
     * Audit Trail or not.
     */
    private boolean isAuthorizedArea(@NotNull final FinancialArea entryArea) {
        // An area passes if the all-areas flag is set, or if it is in the explicit or the
        // subsidiary set. For example, with the flag false, an area found only under a selected
        // folder passes through the subsidiary set.
        if (areAllFinancialAreas || financialAreas.contains(entryArea)) {
            return true;
        } else if (subsidiaryFinancialAreas.contains(entryArea)) {
            return true;
        }
        return false;
    }

    /**
     * INTERNAL: Checks whether the passed valuation level delta is entitled
     * for this Audit Trail or not.
     */
    private boolean isAuthorizedDelta(@NotNull ValuationLevelDelta entryDelta) {
        // A delta passes if the all-deltas flag is set or the delta is in the list; the list is
        // ignored while the flag is set.
        if (areAllValuationLevelDeltas
                || valuationLevelDeltas.contains(entryDelta)) {
            return true;
        }
        return false;
    }

    /**
     * Notifies {@link TimeLevelStateOpenMonths} of the time level change.
     */
    private void notifyTimeLevelChanged() {
        // A current ModelRoot must exist, and its TimeLevelOpenMonths state must be a
        // TimeLevelStateOpenMonths, or this cast throws.
        TimeLevelStateOpenMonths openMonths = (TimeLevelStateOpenMonths) ModelRoot
                .current().getStateModel()
                .getState(StateType.TimeLevelOpenMonths);
        openMonths.changed(getTimeLevel());
    }

    @Override
    void writeElement(String tagName, LNElement parent,
            Consumer<LNElement> treeTagWriter) {
        Consumer<LNElement> attributeWriter = element -> {
            // The XML names use the LegalEntities wording, unlike the field names. readXmlExtras
            // reads the same names, so a rename must change both places.
            element.setAttribute("areAllLegalEntities",
                    XMLUtil.toString(areAllFinancialAreas));
            element.setAttribute("areAllValuationLevelDeltas",
                    XMLUtil.toString(areAllValuationLevelDeltas));
        };

        Consumer<LNElement> oidWriter = element -> {
            // Each collection is written as OIDs under its own tag. The tag names must match those
            // read in readXmlExtras.
            SarahServerUtil.addIdentifiableOIDsToLNElement(element,
                    financialAreas.getList(), "LegalEntities");
            SarahServerUtil.addIdentifiableOIDsToLNElement(element,
                    subsidiaryFinancialAreas.getList(),
                    "SubsidiaryLegalEntities");
            SarahServerUtil.addIdentifiableOIDsToLNElement(element,
                    accountingAreaFolders.getList(),
                    "AccountingLegalEntityFolders");
            SarahServerUtil.addIdentifiableOIDsToLNElement(element,
                    consolidationAreaFolders.getList(),
                    "ConsolidationLegalEntityFolders");
            SarahServerUtil.addIdentifiableOIDsToLNElement(element,
                    valuationLevelDeltas, "ValuationLevelDeltas");
        };

        // The flag attributes are set before the tree tags that treeTagWriter writes.
        Consumer<LNElement> childWriter = attributeWriter.andThen(treeTagWriter);
        super.writeElementWithHooks(tagName, parent, childWriter, oidWriter);
    }

    private void readXmlExtras(LNElement element, XMLReader xmlReader) {
        // A missing attribute defaults to true, so older XML without these flags loads with no
        // area or delta restriction.
        areAllFinancialAreas = XMLUtil.getBoolean(element,
                "areAllLegalEntities", true);
        areAllValuationLevelDeltas = XMLUtil.getBoolean(element,
                "areAllValuationLevelDeltas", true);
        // Areas and folders are loaded into temporary lists and then added to the sets. Valuation
        // level deltas are read straight into the field list.
        List<FinancialArea> subject1 = new ArrayList<FinancialArea>();
        SarahServerUtil.getIdentifiablesFromXmlReader(subject1, "LegalEntities", xmlReader);
        financialAreas.addAll(subject1);
        List<FinancialArea> subject2 = new ArrayList<FinancialArea>();
        SarahServerUtil.getIdentifiablesFromXmlReader(subject2, "SubsidiaryLegalEntities",
                xmlReader);
        subsidiaryFinancialAreas.addAll(subject2);
        List<PersistentAccountingAreaFolder> accountingLegalEntityFolders = new ArrayList<PersistentAccountingAreaFolder>();
        SarahServerUtil.getIdentifiablesFromXmlReader(accountingLegalEntityFolders,
                "AccountingLegalEntityFolders", xmlReader);
        accountingAreaFolders.addAll(accountingLegalEntityFolders);
        List<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>> consolidationLegalEntityFolders = new ArrayList<AbstractConsolidatableElement<? extends ConsolidatableElement<?>>>();
        SarahServerUtil.getIdentifiablesFromXmlReader(consolidationLegalEntityFolders,
                "ConsolidationLegalEntityFolders", xmlReader);
        consolidationAreaFolders.addAll(consolidationLegalEntityFolders);
        SarahServerUtil.getIdentifiablesFromXmlReader(valuationLevelDeltas,
                "ValuationLevelDeltas", xmlReader);
        // Called once after every collection is loaded, rather than after each one.
        fireListenerModified();
    }
}
