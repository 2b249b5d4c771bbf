/*
 * Models a persistent audit trail that belongs to a folder, restricts which months and check point
 * keys are authorized, and records logged elements in an ordered list of check points. All
 * persisted state lives in transactional slots read and written through getField and setField, so
 * every access needs a current Transaction; the parent link is held directly in a support object.
 * The effective month range is either an explicit stored range or, when none is stored, the usable
 * range of the time level resolved from the parent folder, which is cached per transaction. Edits
 * arrive as a panel data map, create numbered change events and schedule model edit events, and
 * state is written to and read from XML in one fixed element order.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.task.TaskNode;
import com.calnolio.sarah.database.model.task.Taskable;
import com.calnolio.sarah.database.model.task.TaskableHandler;
import com.calnolio.sarah.database.model.util.PersistentMonthRange;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.changeevent.util.parameter.AuditTrailUnlockedParameter;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.AuditTrailNavigationPoint;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointEntryContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply the copy, the navigatable wrappers and the check point entry containers;
 * authorization, locking, check point maintenance and XML persistence are implemented here.
 */
public abstract class AuditTrail extends DefaultIdentifiable implements AuditTrailElement, ChangeEventOwner, Taskable, MediaDocumentProvider, SymbolOwner,
                                                                        DefaultObjectGraphMember
{
    /**
     * Index handed to the newest check point when containers are built; each older check point
     * receives this value minus the entry counts of all newer ones.
     */
    private static int MAX_CHECK_POINT_INDEX = 1000;
	/**
	 * Returned by getWriteAccessPermissions for every instance.
	 */
	private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.AuditTrailPermissions.EDIT_AUDIT_TRAIL);

    private PersistentMonthRange persistentMonthRange;
	private PersistentList<AuditTrailCheckPoint> auditTrailCheckPoints;
	private PersistentMediaDocument description;
	private AuditTrailPermissionSupport auditTrailPermissionSupport;
	private TaskableHandler taskableHandler;

    // Audit Trail workflow fields
    private boolean isLocked;

    /**
     * Holds the parent folder link; unlike the other state it is assigned directly rather than
     * through setField, and getParent, getTimeLevel and getListIndex read it.
     */
    private FolderElementParentSupport<AuditTrailFolder, AuditTrailElement> parentSupport;

    /**
     * Tag names used when writing and reading XML; CHECK_POINTS_TAG is package-visible, the others
     * serve only this class.
     */
    static String CHECK_POINTS_TAG = "AuditTrailCheckPoints";
    private static String PERMISSION_SUPPORT_TAG = "PermissionSupport";
    private static String DESCRIPTION_TAG = "Description";
    private static String LOCKED_TAG = "locked";
    private static String MONTH_RANGE_TAG = "monthRange";

    /**
     * Logical slot indices for getField and setField, which add 3 to skip the superclass slots;
     * slots 0 to 6 match the order of the switch cases in the _ln_ methods below.
     */
    private static int MONTH_RANGE_FIELD = 0;
    private static int CHECK_POINTS_FIELD = 1;
    private static int DESCRIPTION_FIELD = 2;
    private static int PERMISSION_SUPPORT_FIELD = 3;
    private static int TASKABLE_HANDLER_FIELD = 4;
    private static int LOCKED_FIELD = 5;
    private static int PARENT_SUPPORT_FIELD = 6;
    private static int RESERVED_FIELD = 7;

    /**
     * Builds a new audit trail from a template: name, explicit month range, permission support and
     * description are copied, while the new trail starts unlocked, gets a fresh task handler and a
     * single check point named after the global name, and receives no parent here. Check points
     * and lock state of the template are not taken over.
     */
    protected AuditTrail(AuditTrail template) {
        super();
        // The check point list and the task handler must be in place before anything reads those
        // slots.
        Transaction transaction = Transaction.current();
        setField(new PersistentArrayList<AuditTrailCheckPoint>(), CHECK_POINTS_FIELD, transaction);
        setField(new TaskableHandler(this), TASKABLE_HANDLER_FIELD, transaction);
        parentSupport = new FolderElementParentSupport<>();
        // Creation event 1005 is raised before the name is copied, and the name is then set
        // without firing a name change.
        ChangeEventService.get().create(this, 1005);
        setNameWithoutFiring(template.getNameData());
        // A null range in the template means whole period and stays null; otherwise the range is
        // wrapped in a new PersistentMonthRange instead of sharing the template's object.
        setField((template.getField(MONTH_RANGE_FIELD, transaction) == null) ? null
                : new PersistentMonthRange(((PersistentMonthRange) template.getField(MONTH_RANGE_FIELD, transaction)).getMonthRange()), MONTH_RANGE_FIELD,
                transaction);
        setField(new AuditTrailPermissionSupport((AuditTrailPermissionSupport) template.getField(PERMISSION_SUPPORT_FIELD, transaction)), PERMISSION_SUPPORT_FIELD, transaction);
        setField(false, LOCKED_FIELD, transaction);
        ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).add(new AuditTrailCheckPoint(this, getNameData().getGlobalName()));
        // The description copy is bound to this trail's own object ID.
        setField(PersistentMediaDocument.createCopy((PersistentMediaDocument) template.getField(DESCRIPTION_FIELD, transaction), getObjectID()), DESCRIPTION_FIELD, transaction);
    }

    /**
     * Restores an audit trail from XML without raising a creation event or setting a parent. Only
     * the check point list and the task handler are prepared before readFromXML fills the
     * remaining slots from the element and the reader.
     */
    AuditTrail(LNElement element, XMLReader reader) {
        super(element);
        Transaction transaction = Transaction.current();
        setField(new PersistentArrayList<AuditTrailCheckPoint>(), CHECK_POINTS_FIELD, transaction);
        setField(new TaskableHandler(this), TASKABLE_HANDLER_FIELD, transaction);
        parentSupport = new FolderElementParentSupport<>();
        readFromXML(element, reader);
    }

    /**
     * Creates an audit trail under the given folder with a permission support built from the two
     * flags, no explicit month range and one check point carrying the given name. The parent is
     * set last, so if the resolved time level differs from the one known before, setParent adapts
     * the month range and resets the check points, replacing that first check point with one named
     * after the global name.
     */
    public AuditTrail(@NotNull Name name, AuditTrailFolder parent, boolean permitAll, boolean permitCompleteRow) {
        super(name.getDataType());
		Transaction transaction = Transaction.current();
        setField(new PersistentArrayList<AuditTrailCheckPoint>(), CHECK_POINTS_FIELD, transaction);
        setField(new TaskableHandler(this), TASKABLE_HANDLER_FIELD, transaction);
        parentSupport = new FolderElementParentSupport<>();
        ChangeEventService.get().create(this, 1005);
        setField(new AuditTrailPermissionSupport(permitAll, permitCompleteRow), PERMISSION_SUPPORT_FIELD, transaction);
        setName((NameData) name);
        // Null in the month range slot means the effective range follows the time level's usable
        // range.
        setField(null, MONTH_RANGE_FIELD, transaction);
		((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).add(new AuditTrailCheckPoint(this, name));
        setParent(parent);
    }
    
    @Override
    public abstract AuditTrailElement createCopy();
    /**
     * Factories left to subclasses for the navigatable wrappers and the check point entry
     * containers.
     */
    protected abstract KillableIdentifiableWrapper createNavigatableWrapper(Identifiable element);
    protected abstract KillableIdentifiableWrapper createNavigatableWrapperByXML(LNElement lnElement);
    protected abstract AuditTrailCheckPointEntryContainer createContainerForCheckPointEntry(AuditTrailCheckPointEntry entry);

    /**
     * Checks only the effective month range and the month permissions; unlike authorizes, it
     * ignores the lock and any check point key.
     */
    public boolean isMonthAuthorized(Month month) {
        Transaction transaction = Transaction.current();
        if (!getEffectiveMonthRange().contains(month)) {
            return false;
        }
        if (!((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).isPermittedInMonth(month)) {
            return false;
        }
        return true;
    }

    /**
     * Delegates to the task handler, passing this trail as the owner of the node.
     */
    public void addTaskNode(TaskNode taskNode) {
        Transaction transaction = Transaction.current();
        ((TaskableHandler) getField(TASKABLE_HANDLER_FIELD, transaction)).addTaskNode(this, taskNode);
    }

    @Override
    public Set<TaskNode> getTaskNodes() {
        Transaction transaction = Transaction.current();
        return ((TaskableHandler) getField(TASKABLE_HANDLER_FIELD, transaction)).getTaskNodes();
    }

    public List<NavigationPoint> getTaskNodeNavigationPoints() {
        Transaction transaction = Transaction.current();
        return ((TaskableHandler) getField(TASKABLE_HANDLER_FIELD, transaction)).getTaskNodeNavigationPoints();
    }

    /**
     * Reflects the lock state, since it comes from getSymbol.
     */
    public Symbol getOriginSymbol() {
        return getSymbol();
    }

    @Override
    public void scheduleModelEditEvent() {
        super.scheduleModelEditEvent();
        scheduleTaskNodeModelEditEvent();
    }

    public void scheduleTaskNodeModelEditEvent() {
        Transaction transaction = Transaction.current();
        ((TaskableHandler) getField(TASKABLE_HANDLER_FIELD, transaction)).scheduleTaskNodeModelEditEvent();
    }

    /**
     * Returns a single fixed client section class name for the task view.
     */
    public String[] getDPSectionJavaClassNamesForTaskView() {
        return new String[] { "com.calnolio.summa.client.sections.audittrail.AuditTrailDPSection" };
    }

    /**
     * Appends an entry to the last check point, which is the current one. The list must not be
     * empty, otherwise get(size - 1) fails; the constructors for new trails add one,
     * resetCheckPoints refills it after clearing, and removeCheckPoint refuses to remove the
     * first.
     */
    public final void log(Identifiable element) {
        Transaction transaction = Transaction.current();
		((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction))
                .get(((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).size() - 1).addEntry(element, this);
    }

    @Override
    public final NotificationKey getNotificationKey() {
        // Requires a parent folder, because the key is taken from it.
        return getParent().getNotificationKey();
    }

    /**
     * Snapshot of the editable state for a panel; setPanelData reads the same keys back plus
     * "unlockingReason". isWholePeriod is true exactly when no explicit range is stored, while
     * period always holds the effective range.
     */
    public @NotNull Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        Map<String, Object> data = new HashMap<>();
        data.put("oid", this.getObjectID());
        data.put("name", this.getNameData());
        data.put("locked", ((Boolean) getField(LOCKED_FIELD, transaction)).booleanValue());
        data.put("period", getEffectiveMonthRange());
        data.put("isWholePeriod", getField(MONTH_RANGE_FIELD, transaction) == null);
        data.put("timeLevel", this.getTimeLevel().createIdentifiableView());
        data.put("description", this.getMediaDocument());
        data.put("permissionSupport", ((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).toContainer());
        data.put("checkPoints", this.createCheckPointContainers());
        return data;
    }

    /**
     * Applies the edits in a fixed order: name, description, month range, permissions, lock, then
     * check points. updateMonthRange, setPermissionSupport and setLockedWithReason do nothing for
     * unchanged values, while setDescription and setCheckPoints always schedule an edit event. The
     * Boolean values for isWholePeriod and locked must be present, since they are unboxed.
     */
    public void setPanelData(Map<String, Object> data) {
        setName((NameData) data.get("name"));
        setDescription((MediaDocument) data.get("description"));
        updateMonthRange(((Boolean) data.get("isWholePeriod")).booleanValue(), (MonthRange) data.get("period"));
        setPermissionSupport((AuditTrailPermissionSupportContainer) data.get("permissionSupport"));
        setLockedWithReason(((Boolean) data.get("locked")).booleanValue(),
                (String) data.get("unlockingReason"));
        setCheckPoints((List<AuditTrailCheckPointContainer>) data.get("checkPoints"));
    }

	@Override
    public final @NotNull Symbol getSymbol() {
        Transaction transaction = Transaction.current();
        if ((Boolean) getField(LOCKED_FIELD, transaction)) {
            return Symbol.createCascadingSymbol(Symbol.AUDIT_TRAIL_16, Symbol.SMALL_LOCK_16);
        }
        return Symbol.AUDIT_TRAIL_16;
    }

    @Override
    public final TreeDataNode createIdentifiableView() {
        Transaction transaction = Transaction.current();
        TreeDataNode treeDataNode = createTreeDataNode(((TaskableHandler) getField(TASKABLE_HANDLER_FIELD, transaction)).getSymbol(getSymbol()), Resources.FORMAT_CONTENT_BLUE,
                TaskableComponentConfiguration.create(((TaskableHandler) getField(TASKABLE_HANDLER_FIELD, transaction)).getTaskNodes().size()));
        treeDataNode.setShowChangeEventProtocolEnabled();
        return treeDataNode;
    }

    /**
     * Same result as createIdentifiableView.
     */
    public TreeDataNode createTreeDataNode() {
        return createIdentifiableView();
    }

    /**
     * The point is checked against the permission to show the audit trail workspace before it is
     * returned.
     */
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return new AuditTrailNavigationPoint(getNameData(), getObjectID(), getTimeLevel().createIdentifiableView())
                .checkPermission(SummaPermissions.AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE);
    }

	@Override
    public final AuditTrailFolder getParent() {
        return parentSupport.getParent();
    }

    /**
     * Adapts the trail to a new usable range of its time level. An explicit range is narrowed to
     * its intersection, for example January to June with April to December gives April to June;
     * with no overlap the explicit range is dropped and the whole period applies. Without an
     * explicit range nothing is stored, since the effective range already follows the time level.
     * Afterwards month permissions outside the resulting effective range are removed.
     */
    public final void timeLevelMonthRangeChanged(MonthRange monthRange) {
        Transaction transaction = Transaction.current();
        if (getField(MONTH_RANGE_FIELD, transaction) != null) {
            final MonthRange newRange = getEffectiveMonthRange().getInterSection(monthRange);
            if (newRange == null) {
                setField(null, MONTH_RANGE_FIELD, transaction);
            }
            else {
                setField(new PersistentMonthRange(newRange), MONTH_RANGE_FIELD, transaction);
            }
        }
        ((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).removeMonthsOutside(getEffectiveMonthRange());
        scheduleModelEditEvent();
    }

    /**
     * The old time level must be read before the cached value is removed, and the cache must be
     * cleared before the parent changes, otherwise getTimeLevel would still return the old
     * folder's level. Only a change to a different, non-null time level adapts the month range and
     * resets the check points, which discards all logged entries.
     */
    @Override
    public final void setParent(Folder parent) {
        // remember old time level
        final TimeLevel oldTimeLevel = getTimeLevel();
        // Drops the per-transaction cache filled by getTimeLevel.
        Transaction.current().removeContext(this, "timeLevel");
        parentSupport.setParent(parent, this);
        // update data
        TimeLevel newTimeLevel = getTimeLevel();
        if ((newTimeLevel == null) || newTimeLevel.equals(oldTimeLevel)) {
            return;
        }
        else {
            timeLevelMonthRangeChanged(newTimeLevel.getUsableMonthRange());
            resetCheckPoints();
        }
    }

    /* package */ final Iterator<Month> iterateAuthorizedMonths(final MonthRange requestedRange, final Month endMonth, final boolean includeGivenMonth) {
        // Yields the authorized months of the effective range up to the clipped end month;
        // includeGivenMonth decides whether that end month itself is included.
        Transaction transaction = Transaction.current();
        MonthRange actualRange = getEffectiveMonthRange();

        // the effective end month is the earlier of the range's last month and the given month
        Month lastMonth = actualRange.getLastMonth();
        // Example: effective range January to December with endMonth September gives September;
        // with endMonth in the following March it gives December.
        Month currentEndMonth = lastMonth.before(endMonth) ? lastMonth : endMonth;
        // An end before the first month leaves nothing to iterate.
        if (actualRange.getFirstMonth().after(currentEndMonth)) {
            return IteratorUtil.getEmptyIterator();
        }
        actualRange = PeriodFactory.createMonthRange(actualRange.getFirstMonth(), currentEndMonth);

        // quick path: the requested range equals the actual range
        if (includeGivenMonth && actualRange.equals(requestedRange) && ((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).isEmpty()) {
            if (((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).hasAnyEverythingPermitted()) {
                return requestedRange.iterator();
            }
            return IteratorUtil.getEmptyIterator();
        }

        // determine all authorized months of this audit trail in the actual range
        return new IteratorUtil.FilterIterator<Month>(actualRange.iterator()) {
            @Override
            public boolean accept(Month month) {
                // The slot is read anew for each month, in the transaction current while
                // iterating.
                Transaction transaction = Transaction.current();
                boolean isMonthAuthorized = ((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).isPermittedInMonth(month);
                return includeGivenMonth ? isMonthAuthorized : month.before(currentEndMonth) && isMonthAuthorized;
            }
        };
    }

    @Override
    public final TimeLevel getTimeLevel() {
        // Cached per transaction under this object and the key "timeLevel", so repeated calls in
        // one transaction ask the audit trail manager once; setParent removes the entry.
        TimeLevel result = (TimeLevel) Transaction.current().getContext(this, "timeLevel", null);
        if (result == null) {
            SummaRoot root = SummaRoot.current();
            result = root.getAuditTrailManager().getTimeLevel(parentSupport.getParent());
            Transaction.current().setContext(this, "timeLevel", result);
        }
        return result;
    }

    /**
     * Matches on the name or, when a description exists, on the description as searched by the
     * media document.
     */
    public boolean match(@NotNull SearchContext searchContext) {
        Transaction transaction = Transaction.current();
        return searchContext.found(getNameAsString()) || (getField(DESCRIPTION_FIELD, transaction) != null
                && ((PersistentMediaDocument) getField(DESCRIPTION_FIELD, transaction)).search(searchContext));
    }

    @Override
    public @NotNull List<? extends SearchElement> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction transaction = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getField(DESCRIPTION_FIELD, transaction));
    }

    @Override
    public @NotNull NameData getWorkspaceName() {
        return (NameData) UIName.DE("Audit Trails");
    }

    /**
     * Every month of the range must be authorized for the key; an empty range yields true.
     */
    public final boolean authorizes(AuditTrailCheckPointKey key, MonthRange monthRange) {
        for (Month month : monthRange) {
            if (!authorizes(key, month)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A locked trail authorizes nothing; otherwise the month must lie in the effective range and
     * the permission support must permit the key in that month.
     */
    public final boolean authorizes(AuditTrailCheckPointKey key, Month possibleMonth) {
		Transaction transaction = Transaction.current();
        if ((Boolean) getField(LOCKED_FIELD, transaction)) {
            return false;
        }
        if (!getEffectiveMonthRange().contains(possibleMonth)) {
            return false;
        }
        return ((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).isPermittedFor(key, possibleMonth);
    }

    @Override
    public @NotNull Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    @Override
    public boolean contextAllowsWriteAccess() {
        Transaction transaction = Transaction.current();
        if (!super.contextAllowsWriteAccess() && !(Boolean) transaction.getContext(transaction, "CreatePlanningTimeLevelContext", false)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean setName(NameData nameData, boolean fireEvent) {
        if (Util.equals(getNameData(), nameData)) {
            return false;
        } else {
            scheduleModelEditEvent();
            ChangeEventService.get().create(this, 1007, new NameParameter(nameData));
            return super.setName(nameData, fireEvent);
        }
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
        Transaction transaction = Transaction.current();
        for (AuditTrailCheckPoint checkPoint : (PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)) {
            checkPoint.kill();
        }
        ((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).dispose();
        ((TaskableHandler) getField(TASKABLE_HANDLER_FIELD, transaction)).kill();
        ChangeEventService.get().create(this, 1008, new HiddenNameParameter(getNameData()));
        super.doKill(structureChangeHints);
        setField(PersistentMediaDocument.delete((PersistentMediaDocument) getField(DESCRIPTION_FIELD, transaction)), DESCRIPTION_FIELD, transaction);
    }

    /**
     * Replaces lock state and permissions without any change event; it throws once the model is
     * initialized, so it only works during import. A new permission support is built from the
     * given one.
     */
    void importPermissionSupport(AuditTrailPermissionSupport permissionSupport, boolean locked) {
        Transaction transaction = Transaction.current();
        if (ModelRoot.isModelInitialized()) {
            throw new RuntimeException("only be called during Model import!");
        }
        setField(locked, LOCKED_FIELD, transaction);
        setField(new AuditTrailPermissionSupport(permissionSupport), PERMISSION_SUPPORT_FIELD, transaction);
    }

    @Override
    protected int getListIndex() {
        // Position within the parent folder, taken from the parent support.
        return parentSupport.getListIndex(this);
    }

    /**
     * updateBy receives the current document, the new content and this object's ID; the edit event
     * is scheduled even if nothing changed.
     */
    protected void setDescription(MediaDocument description) {
        Transaction transaction = Transaction.current();
        setField(PersistentMediaDocument.updateBy((PersistentMediaDocument) getField(DESCRIPTION_FIELD, transaction), description, getObjectID()), DESCRIPTION_FIELD, transaction);
        scheduleModelEditEvent();
    }

    /* package */ final void setLockedWithReason(boolean locked, String unlockingReason) {
        // Only a real transition acts: locking raises change event 1029, unlocking raises 1028
        // carrying the reason, and both schedule an edit event. Passing the current state does
        // nothing, and the reason is ignored when locking.
        Transaction transaction = Transaction.current();
        if (!(Boolean) getField(LOCKED_FIELD, transaction) && locked) {
            setField(true, LOCKED_FIELD, transaction);
            ChangeEventService.get().create(this, 1029);
            scheduleModelEditEvent();
        }
        else if ((Boolean) getField(LOCKED_FIELD, transaction) && !locked) {
            setField(false, LOCKED_FIELD, transaction);
            ChangeEventService.get().create(this, 1028, new AuditTrailUnlockedParameter(unlockingReason));
            scheduleModelEditEvent();
        }
    }

    /**
     * Kills every check point, so their logged entries are gone, and starts over with one check
     * point named after the global name.
     */
    private void resetCheckPoints() {
        Transaction transaction = Transaction.current();
        for (AuditTrailCheckPoint checkPoint : (PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)) {
            checkPoint.kill();
        }
        ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).clear();
        ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).add(new AuditTrailCheckPoint(this, getNameData().getGlobalName()));
    }

    /**
     * A whole period is stored as null and newRange is then ignored. Nothing happens if the stored
     * and new ranges are equal, or both are whole period; otherwise change event 1007 and an edit
     * event follow.
     */
    private void updateMonthRange(boolean wholePeriod, MonthRange newRange) {
        Transaction transaction = Transaction.current();
        PersistentMonthRange newMonthRange = null;
        if (!wholePeriod) {
            newMonthRange = new PersistentMonthRange(newRange);
        }
        if (newMonthRange != null && getField(MONTH_RANGE_FIELD, transaction) != null
                && newMonthRange.getMonthRange().equals(((PersistentMonthRange) getField(MONTH_RANGE_FIELD, transaction)).getMonthRange())) {
            return;
        }
        if (newMonthRange == null && getField(MONTH_RANGE_FIELD, transaction) == null) {
            return;
        }
        setField(newMonthRange, MONTH_RANGE_FIELD, transaction);
        ChangeEventService.get().create(this, 1007);
        scheduleModelEditEvent();
    }

    private MonthRange getEffectiveMonthRange() {
        Transaction transaction = Transaction.current();
        return (getField(MONTH_RANGE_FIELD, transaction) == null) ? getTimeLevel().getUsableMonthRange() : ((PersistentMonthRange) getField(MONTH_RANGE_FIELD, transaction)).getMonthRange();
    }

    /**
     * Applies the container to the existing permission support in place, only when differsFrom
     * reports a difference, then raises change event 1007 and an edit event.
     */
    private void setPermissionSupport(AuditTrailPermissionSupportContainer permissionSupportContainer) {
        Transaction transaction = Transaction.current();
        if (!((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).differsFrom(permissionSupportContainer)) {
            return;
        }
        ((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).applyContainer(permissionSupportContainer);
        ChangeEventService.get().create(this, 1007);
        scheduleModelEditEvent();
    }

    /**
     * Synchronizes the check points with the containers, matched by check point ID. Unknown IDs
     * become new check points appended at the end (event 1030), known ones with a different name
     * or comment are updated (event 1031), and those absent from the containers are removed (event
     * 1032), their entries moving to the previous check point. The container order is not applied
     * to existing check points.
     */
    private void setCheckPoints(List<AuditTrailCheckPointContainer> checkPointsContainer) {
        Transaction transaction = Transaction.current();
        boolean anyChanges = false;
        if (((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).size() != checkPointsContainer.size()) {
            anyChanges = true;
        }
        // Starts with all current check points; each one matched by a container is taken out,
        // leaving only those to delete.
        List<AuditTrailCheckPoint> checkPointsToDelete = new ArrayList<>((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction));
        for (AuditTrailCheckPointContainer checkPointContainer : checkPointsContainer) {
            AuditTrailCheckPoint currentCheckPoint = findCheckPoint(checkPointContainer.getCheckPointID());
            if (currentCheckPoint == null) {
                ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction))
                        .add(new AuditTrailCheckPoint(this, checkPointContainer.getCheckPointName(), checkPointContainer.getComment()));
                ChangeEventService.get().create(this, 1030, new NameParameter((NameData) checkPointContainer.getCheckPointName()));
                anyChanges = true;
            } else {
                if (!currentCheckPoint.getName().equals(checkPointContainer.getCheckPointName()) || !currentCheckPoint.getComment().equals(checkPointContainer.getComment())) {
                    currentCheckPoint.updateNameAndComment(checkPointContainer.getCheckPointName(), checkPointContainer.getComment());
                    ChangeEventService.get().create(this, 1031,
                            new NameParameter((NameData) currentCheckPoint.getName()));
                    anyChanges = true;
                }
                checkPointsToDelete.remove(currentCheckPoint);
            }
        }
        // The loop only does work when checkPointsToDelete is non-empty. Example: current A, B, C
        // and containers for A, C and one unknown ID: D is appended, then B is removed and its
        // entries go to A.
        if (anyChanges || checkPointsToDelete.size() != 0) {
            for (AuditTrailCheckPoint checkPointToDelete : checkPointsToDelete) {
                removeCheckPoint(checkPointToDelete);
                ChangeEventService.get().create(this, 1032, new NameParameter((NameData) checkPointToDelete.getName()));
            }
        }
        // Scheduled even when nothing changed.
        scheduleModelEditEvent();
    }

    /**
     * Linear search by ID; null when no check point has it.
     */
    private AuditTrailCheckPoint findCheckPoint(String checkPointID) {
        Transaction transaction = Transaction.current();
        for (AuditTrailCheckPoint checkPoint : (PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)) {
            if (checkPoint.getCheckPointID().equals(checkPointID)) {
                return checkPoint;
            }
        }
        return null;
    }

    /**
     * The removed check point's entries are merged into its predecessor, so removing the second of
     * three moves its entries to the first. The first check point can never be removed, and the
     * check point must be in the list.
     */
    private void removeCheckPoint(AuditTrailCheckPoint checkPointToRemove) {
        Transaction transaction = Transaction.current();
        int index = ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).indexOf(checkPointToRemove);
        if (index == 0) {
            throw new RuntimeException("cant delete first check point!");
        } else {
            ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).get(index - 1)
                    .copyEntriesFrom(((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).remove(index));
        }
    }

    /**
     * Walks the check points from last to first, handing each the running index, which starts at
     * 1000 and drops by each container's entry count. With entry counts 2, 3 and 1 from first to
     * last, the last gets 1000, the middle 999 and the first 996. Containers are inserted at the
     * front, so the result keeps list order.
     */
    private List<AuditTrailCheckPointContainer> createCheckPointContainers() {
        Transaction transaction = Transaction.current();
        int index = MAX_CHECK_POINT_INDEX;
        List<AuditTrailCheckPointContainer> result = new ArrayList<>();
        ListIterator<AuditTrailCheckPoint> listIterator = ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction))
                .listIterator(((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).size());
        while (listIterator.hasPrevious()) {
            AuditTrailCheckPoint previousCheckPoint = listIterator.previous();
            AuditTrailCheckPointContainer container = previousCheckPoint.createContainer(index);
            result.add(0, container);
            index = index - container.getEntries().size();
        }
        return result;
    }

    /**
     * Serialization goes through writeElement and writeElementWithHooks instead.
     */
    public LNElement getLNXMLElement(String pTagName) {
        throw new UnsupportedOperationException("This method should not be called! Audit Trails use write method for serialization!");
    }

    /* package */ void writeElement(String tag, LNElement rootElement, Consumer<LNElement> childrenCollector) {
        // The children collector serves as start hook, so it sees the element with its attributes,
        // before it is attached to the root and before any child is written; the end hook does
        // nothing.
        writeElementWithHooks(tag, rootElement, childrenCollector, anElement -> {});
    }

    /* package */ void writeElementWithHooks(String tag, LNElement rootElement, Consumer<LNElement> startWriteElementHook, Consumer<LNElement> endWriteElementHook) {
        // Writes attributes, runs the start hook, attaches the element, then writes check points,
        // description and permission support in the order readFromXML expects, runs the end hook
        // and closes the element.
        Transaction transaction = Transaction.current();

        LNElement auditTrailElement = super.getLNXMLElement(tag, true);
        // No attribute is written for a whole period, and readFromXML then leaves the slot unset.
        if (getField(MONTH_RANGE_FIELD, transaction) != null) {
            auditTrailElement.setAttribute(MONTH_RANGE_TAG, LisaXMLUtil.toString(((PersistentMonthRange) getField(MONTH_RANGE_FIELD, transaction)).getMonthRange()));
        }
        auditTrailElement.setAttribute(LOCKED_TAG, XMLUtil.toString(((Boolean) getField(LOCKED_FIELD, transaction)).booleanValue()));

        startWriteElementHook.accept(auditTrailElement);

        // the audit trail element is added to the root element before its child elements are written
        rootElement.addChild(auditTrailElement);

        // write subelements
        for (AuditTrailCheckPoint checkPoint : (PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)) {
            checkPoint.writeToXML(auditTrailElement);
        }

        PersistentMediaDocument.fillXMLElement(auditTrailElement, (PersistentMediaDocument) getField(DESCRIPTION_FIELD, transaction), DESCRIPTION_TAG);

        auditTrailElement.addChild(((AuditTrailPermissionSupport) getField(PERMISSION_SUPPORT_FIELD, transaction)).toElement(PERMISSION_SUPPORT_TAG));

        endWriteElementHook.accept(auditTrailElement);

        // end writing
        auditTrailElement.endWriting();
    }

    /**
     * Reads in write order: the optional month range attribute, any number of check point
     * elements, an optional description, then the permission support element that must come next,
     * and finally the lock attribute, which defaults to false.
     */
    private void readFromXML(LNElement element, XMLReader reader) {
        Transaction transaction = Transaction.current();

        if (XMLUtil.containsAttribute(element, MONTH_RANGE_TAG)) {
            setField(new PersistentMonthRange(LisaXMLUtil.getMonthRange(element, MONTH_RANGE_TAG)), MONTH_RANGE_FIELD, transaction);
        }

        while (reader.peekNextTagIs(CHECK_POINTS_TAG)) {
            LNElement checkPointsElement = reader.getNext();
            ((PersistentList<AuditTrailCheckPoint>) getField(CHECK_POINTS_FIELD, transaction)).add(new AuditTrailCheckPoint(this, checkPointsElement, reader));
        }

        if (reader.peekNextTagIs(DESCRIPTION_TAG)) {
            // The description is built from the complete next element and bound to this object's
            // ID.
            setField(PersistentMediaDocument.fromXMLElement(element, reader.getCompleteNext(), null, getObjectID()), DESCRIPTION_FIELD, transaction);
        }

        LNElement permissionSupportElement = reader.getCompleteNextAndValidateByName(PERMISSION_SUPPORT_TAG);
        setField(new AuditTrailPermissionSupport(permissionSupportElement), PERMISSION_SUPPORT_FIELD, transaction);

        setField(XMLUtil.getBoolean(element, LOCKED_TAG, false), LOCKED_FIELD, transaction);
    }

	/**
	 * Generic slot access for the persistence layer: slots 0 to 2 belong to the superclass, slots
	 * 3 to 9 map to the seven fields in the order of the field index constants.
	 */
	@java.lang.Override
	public Object _ln_getFieldValue(int pIndex) {
		if (pIndex < 3) {
			return super._ln_getFieldValue(pIndex);
		}
				switch (pIndex - 3) {
			case 0:
				return persistentMonthRange;
			case 1:
				return auditTrailCheckPoints;
			case 2:
				return description;
			case 3:
				return auditTrailPermissionSupport;
			case 4:
				return taskableHandler;
			case 5:
				return isLocked;
			case 6:
				return parentSupport;
		}
		throw new java.lang.IllegalStateException("wrong index: " + pIndex);
	}
	
	/**
	 * Same slot mapping as _ln_getFieldValue; each value is cast to its field type, so a value of
	 * the wrong type fails with ClassCastException.
	 */
	@java.lang.Override
	public void _ln_setFieldValue(int pIndex, Object pValue) {
		if (pIndex < 3) {
			super._ln_setFieldValue(pIndex, pValue);
		}
		else {
				switch (pIndex - 3) {
					case 0:
						persistentMonthRange = (PersistentMonthRange) pValue;
						return;
					case 1:
						auditTrailCheckPoints = (PersistentList<AuditTrailCheckPoint>) pValue;
						return;
					case 2:
						description = (PersistentMediaDocument) pValue;
						return;
					case 3:
						auditTrailPermissionSupport = (AuditTrailPermissionSupport) pValue;
						return;
					case 4:
						taskableHandler = (TaskableHandler) pValue;
						return;
					case 5:
						isLocked = (Boolean) pValue;
						return;
					case 6:
						parentSupport = (FolderElementParentSupport<AuditTrailFolder, AuditTrailElement>) pValue;
						return;
				}
				throw new IllegalStateException("wrong index: " + pIndex);
		}
	}
	
	/**
	 * Three inherited slots plus the seven fields handled in the switches.
	 */
	@java.lang.Override
	public int _ln_getFieldCount() {
		return 10;
	}
	
	/**
	 * Field names for the same slots.
	 */
	@java.lang.Override
	public String _ln_getFieldName(final int pIndex) {
		if (pIndex < 3) {
			return super._ln_getFieldName(pIndex);
		}
		else {
				switch (pIndex - 3) {
					case 0:
						return "persistentMonthRange";
					case 1:
						return "auditTrailCheckPoints";
					case 2:
						return "description";
					case 3:
						return "auditTrailPermissionSupport";
					case 4:
						return "taskableHandler";
					case 5:
						return "isLocked";
					case 6:
						return "parentSupport";
				}
				throw new IllegalStateException("wrong index: " + pIndex);
		}
	}
	
	/**
	 * None of this class's fields is swapped.
	 */
	@java.lang.Override
	public boolean _ln_isSwappedField(final int pIndex) {
		if (pIndex < 3) {
			return super._ln_isSwappedField(pIndex);
		}
		else {
				switch (pIndex - 3) {
					case 0:
						return false;
					case 1:
						return false;
					case 2:
						return false;
					case 3:
						return false;
					case 4:
						return false;
					case 5:
						return false;
					case 6:
						return false;
				}
				throw new IllegalStateException("wrong index: " + pIndex);
		}
	}
	
	/**
	 * Slot reads and writes go through the transaction's change manager, shifted past the 3
	 * superclass slots.
	 */
	private Object getField(int idx, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, idx + 3, transaction);
	}
	
	private void setField(Object value, int idx, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, idx + 3, value, transaction);
	}
	
	/**
	 * Swap data is addressed after the superclass slot count.
	 */
	private Object readSwapField(int idx, Transaction transaction) {
		return transaction.readSwapData(this, idx + super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int idx, Transaction transaction) {
		transaction.writeSwapData(this, idx + super._ln_getFieldCount(), (Data) value);
	}
	
	/**
	 * Only passes the element to the superclass; no field of this class is set here.
	 */
	public AuditTrail(LogConstructorElement db) {
		super(db);
	}
	
	/**
	 * Likewise only delegates to the superclass, leaving this class's fields unset.
	 */
	public AuditTrail(InstanceConstructorElement ice) {
		super(ice);
	}

}
