/*
 * Holds audit trail permissions as two "everything permitted" flags (one for accounting areas, one
 * for consolidation areas), a complete-row set of identifiables and a map of month columns keyed
 * by the persistent month integer. A permission check starts from the flag of the item's
 * workspace. It inverts that flag when the month's column is booked for the workspace or the item
 * is in the complete row, then inverts again if the month column lists the item. The flags are
 * transactional slots read and written by index through the change manager, while the two
 * collections are persistent containers. State converts to and from a container for editing and
 * comparison, and to and from an XML element whose format toElement and loadFromElement share.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Audit trail permissions per month and per accounting or consolidation area.
 */
public final class AuditTrailPermissionSupport extends DefaultPersistentObject implements PersistentListener,
    DefaultObjectGraphMember {

    /**
     * Keys are Month.toPersistent() values, turned back into months with MonthFactory.createMonth;
     * applyContainer never stores a virgin column here.
     */
    private PersistentMap<Integer, AuditTrailPermissionColumn> columns;
    /**
     * Identifiables that invert the default in every month; these are the subjects handed to the
     * listener helper in register.
     */
    private PersistentSet<Identifiable> completeRow;
    /**
     * Backing slot 2 for the accounting area flag; methods of this class read and write it only
     * through readField and writeField.
     */
    private boolean everyAccountingArea;
    private boolean everyConsolidationArea;

    /**
     * Both collections are created before loadFromElement runs, because it adds entries into them.
     */
    AuditTrailPermissionSupport(LNElement element) {
        this.columns = new PersistentHashMap<>();
        this.completeRow = new PersistentHashSet<>();
        loadFromElement(element);
    }

    /**
     * Restore a previously backed up AuditTrailPermissionSupport instance.
     *
     * @param constructorElement The element containing all the data.
     */
    public AuditTrailPermissionSupport(LogConstructorElement constructorElement) {
        // Unlike the other constructors, no collections are created here; the field values are
        // left to the super constructor.
        super(constructorElement);
    }

    /**
     * Create AuditTrailPermissionSupport with the given "everything permitted" flags.
     */
    AuditTrailPermissionSupport(boolean everyAccountingArea, boolean everyConsolidationArea) {
        // Starts with no columns and no complete row, so every check returns the flag of the
        // item's workspace until something is added.
        Transaction tx = Transaction.current();
        this.columns = new PersistentHashMap<>();
        this.completeRow = new PersistentHashSet<>();
        writeField(everyAccountingArea, EVERYTHING_ACCOUNTING_AREA_INDEX, tx);
        writeField(everyConsolidationArea, EVERYTHING_CONSOLIDATION_AREA_INDEX, tx);
    }

    /**
     * Copy constructor.
     *
     * @param source The source permission object.
     */
    AuditTrailPermissionSupport(AuditTrailPermissionSupport source) {
        this.columns = new PersistentHashMap<>();
        this.completeRow = new PersistentHashSet<>();
        // Copies through a container, so the copy gets new column objects built from the source's
        // column containers; row items that no longer resolve and virgin columns are dropped on
        // the way.
        applyContainer(source.toContainer());
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        // Only complete-row members are registered, so subjectKilled is expected only for them.
        helper.registerAll(this.completeRow);
    }

    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        // Keeps the complete row from holding a killed identifiable.
        if (this.completeRow.contains(subject)) {
            this.completeRow.remove(subject);
        } else {
            // A notification for a subject outside the complete row is treated as an error rather
            // than ignored.
            throw new IllegalStateException("did not register for object: " + subject + " but was notified!");
        }
    }

    /**
     * Convert to container.
     *
     * @return Container object.
     */
    AuditTrailPermissionSupportContainer toContainer() {
        // The container gets fresh HashSet and HashMap instances, and each integer column key
        // becomes a Month again.
        Transaction tx = Transaction.current();
        Boolean everyAccountingArea = (Boolean)readField(EVERYTHING_ACCOUNTING_AREA_INDEX, tx);
        Boolean everyConsolidation = (Boolean)readField(EVERYTHING_CONSOLIDATION_AREA_INDEX, tx);
        // filled after the container exists, since the column containers refer to it
        Set<IdentifiableView> rowSet = new HashSet<>();
        Map<Month, AuditTrailPermissionColumnContainer> columns = new HashMap<>();

        AuditTrailPermissionSupportContainer res = new AuditTrailPermissionSupportContainer(everyAccountingArea,
            everyConsolidation, columns, rowSet);
        for (Identifiable rowItem : this.completeRow) {
            rowSet.add(rowItem.createIdentifiableView());
        }
        for (Map.Entry<Integer, AuditTrailPermissionColumn> e : this.columns.entrySet()) {
            columns.put(MonthFactory.createMonth(e.getKey().intValue()), e.getValue().createContainer(res));
        }
        return res;
    }

    /**
     * Check whether these permissions differs from the given container.
     *
     * @param container The container.
     * @return <code>true</code> iff this permission differs from the container.
     */
    boolean differsFrom(AuditTrailPermissionSupportContainer container) {
        // Compares cheapest parts first: both flags, then the row set, then the column count, then
        // each column.
        Transaction tx = Transaction.current();
        if ((Boolean)readField(EVERYTHING_ACCOUNTING_AREA_INDEX, tx) != container.isEverythingPermittedAccountingArea()
            || (Boolean)readField(EVERYTHING_CONSOLIDATION_AREA_INDEX, tx) != container
                .isEverythingPermittedConsolidationArea()) {
            return true;
        }
        if (!matchesRowSet(container.getUnmodifiableRowSet())) {
            return true;
        }
        // Virgin container columns are not counted because applyContainer never stores them, so an
        // object that was just applied has exactly as many columns as the container's non-empty
        // ones.
        if (this.columns.size() != container.getColumnSizeExcludingEmptyColumns()) {
            return true;
        }
        for (Map.Entry<Month, AuditTrailPermissionColumnContainer> ce : container.getUnmodifiableColumns().entrySet()) {
            AuditTrailPermissionColumnContainer c = ce.getValue();
            AuditTrailPermissionColumn ci = this.columns.get(ce.getKey().toPersistent());
            // A month missing here equals the container only when that container column is virgin;
            // a non-virgin container column for a missing month counts as a difference.
            if (ci == null && c.isVirgin()) {
                // Ok.
            } else if (ci == null || ci.matchesContainer(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all references from this object.
     */
    void dispose() {
        // Columns are notified before this object reports its own kill to its listeners.
        for (AuditTrailPermissionColumn column : this.columns.values()) {
            column.notifyKilled();
        }
        fireListenerKilled();
    }

    /**
     * Remove all months outside the given range.
     *
     * @param range The valid month range.
     */
    void removeMonthsOutside(final MonthRange range) {
        // Note that we use a modifiable copy of the key set here.
        Set<Integer> invalidIndices = new HashSet<>();
        // Example: with a range covering one year, a column whose month lies in the next year is
        // collected here. Keys are removed only after the loop, so the key set is never changed
        // while it is being iterated.
        for (Integer month : this.columns.keySet()) {
            if (!range.contains(MonthFactory.createMonth(month.intValue()))) {
                invalidIndices.add(month); // Month is invalid --> remove.
            }
        }
        // Remove all invalid months.
        this.columns.keySet().removeAll(invalidIndices);
    }

    /**
     * Check whether everything is permitted in some workspace.
     *
     * @return <code>true</code> for some workspace iff everything is permitted in that workspace.
     */
    boolean hasAnyEverythingPermitted() {
        Transaction tx = Transaction.current();
        boolean ea = (Boolean)readField(EVERYTHING_ACCOUNTING_AREA_INDEX, tx);
        return ea || (Boolean)readField(EVERYTHING_CONSOLIDATION_AREA_INDEX, tx);
    }

    /**
     * Whether this audit trail permission is empty, i.e. it has neither columns nor complete rows.
     *
     * @return <code>true</code> iff this audit trail permission has no columns and no complete rows.
     */
    boolean isEmpty() {
        // The two flags are not looked at, so an object with a flag set but no columns or rows
        // still counts as empty.
        if (!this.columns.isEmpty()) {
            return false;
        }
        if (!this.completeRow.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Check whether current user is permitted in the given month - in any workspace.
     *
     * @param month The month to check.
     * @return <code>true</code> iff this user is permitted in the given month for any accounting area or consolidation area.
     */
    boolean isPermittedInMonth(final Month month) {
        // Accounting areas, including consolidation accounting areas, are checked first and then
        // consolidation areas, stopping at the first permitted one. With no areas at all the
        // result is false whatever the flags say.
        final IteratorUtil.MultipleIterator<AuditTrailCheckPointKey> multiIterator = new IteratorUtil.MultipleIterator<>();
        multiIterator.addIterator(
            SummaRoot.current().getAccountingAreaFacade().getAccountingAreasAndConsolidationAccountingAreas());
        multiIterator.addIterator(SummaRoot.current().getGroupFacade().getConsolidationAreas());
        AuditTrailCheckPointKey item;
        while (multiIterator.hasNext()) {
            item = multiIterator.next();
            if (isPermittedFor(item, month)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether current user is permitted for the given item in the given month.
     *
     * @param item The check point key.
     * @param month The month to check.
     * @return <code>true</code> iff this user is permitted for the given item in the given month.
     */
    boolean isPermittedFor(final AuditTrailCheckPointKey item, final Month month) {
        final Transaction tx = Transaction.current();
        final boolean defaultValue;
        final PermissionBookingWorkspace workspace;
        // An item that is neither kind of area element is permitted by default only if both flags
        // are set, and it is matched against column bookings for both workspaces.
        if (item instanceof AccountingAreaElement) {
            defaultValue = (Boolean)readField(EVERYTHING_ACCOUNTING_AREA_INDEX, tx);
            workspace = PermissionBookingWorkspace.ACCOUNTING_AREA_WORKSPACE;
        } else if (item instanceof ConsolidationAreaElement) {
            defaultValue = (Boolean)readField(EVERYTHING_CONSOLIDATION_AREA_INDEX, tx);
            workspace = PermissionBookingWorkspace.CONSOLIDATION_AREA_WORKSPACE;
        } else {
            defaultValue = (Boolean)readField(EVERYTHING_ACCOUNTING_AREA_INDEX, tx)
                && (Boolean)readField(EVERYTHING_CONSOLIDATION_AREA_INDEX, tx);
            workspace = PermissionBookingWorkspace.BOTH_WORKSPACES;
        }
        final AuditTrailPermissionColumn columnItem = this.columns.get(month.toPersistent());
        // Precedence makes the condition (column booked for this workspace) || (item in complete
        // row), and either one inverts the default. Example: accounting flag true, item in the
        // complete row, no column for the month gives result false, returned at once.
        boolean result = columnItem != null && columnItem.isBookedFor(workspace) || this.completeRow.contains(item)
            ? !defaultValue
            : defaultValue;
        if (columnItem == null) {
            return result;
        }
        // The column's own key list inverts once more, so the outcome is result XOR containsKey.
        // Example: default false, column not booked, item listed in the column gives true.
        return result ? !columnItem.containsKey(item) : columnItem.containsKey(item);
    }

    /**
     * Apply permissions from the given container object. This overwrites any existing security settings.
     *
     * @param sc The container object holding all settings.
     */
    void applyContainer(AuditTrailPermissionSupportContainer sc) {
        Transaction tx = Transaction.current();
        writeField(
            Boolean.valueOf(sc.isEverythingPermittedAccountingArea()),
            EVERYTHING_ACCOUNTING_AREA_INDEX,
            tx);
        writeField(Boolean.valueOf(sc.isEverythingPermittedConsolidationArea()),
            EVERYTHING_CONSOLIDATION_AREA_INDEX,
            tx);
        // The row set is rebuilt from scratch, and views whose object id no longer resolves are
        // skipped silently instead of failing the whole apply.
        this.completeRow.clear();
        Set<IdentifiableView> rowSet = sc.getUnmodifiableRowSet();
        IdentifiableManager mgr = IdentifiableManager.current();
        for (IdentifiableView item : rowSet) {
            try {
                this.completeRow.add(mgr.getIdentifiable(item.getObjectID()));
            } catch (IdentifiableNotFoundException e) {
            }
        }
        // Only non-virgin columns are stored, each as a new column object built from its
        // container.
        this.columns.clear();
        for (Map.Entry<Month, AuditTrailPermissionColumnContainer> e : sc.getUnmodifiableColumns().entrySet()) {
            AuditTrailPermissionColumnContainer value = e.getValue();
            if (!value.isVirgin()) {
                this.columns.put(e.getKey().toPersistent(), new AuditTrailPermissionColumn(e.getValue()));
            } // else ignore virgin columns!
        }
        // Listeners are told once, after flags, rows and columns are all replaced.
        fireListenerModified();
    }

    /**
     * Replaces the complete row.
     *
     * @param completeRowChildren The identifiables permitted for all months.
     */
    void setCompleteRow(final Set<? extends Identifiable> completeRowChildren) {
        // Fires a listener modification after replacing the contents.
        this.completeRow.clear();
        this.completeRow.addAll(completeRowChildren);
        fireListenerModified();
    }

    /**
     * Replaces the columns.
     *
     * @param clc The columns.
     */
    void setColumns(final Map<Integer, AuditTrailPermissionColumn> clc) {
        // Stores the given column objects themselves rather than copies, and fires no listener
        // modification, unlike setCompleteRow.
        this.columns.clear();
        this.columns.putAll(clc);
    }

    private boolean matchesRowSet(Set<IdentifiableView> container) {
        // Equal sizes plus every container item being present make the two sets match element for
        // element.
        if (this.completeRow.size() != container.size()) {
            return false;
        }
        IdentifiableManager mgr = IdentifiableManager.current();
        for (IdentifiableView rowItem : container) {
            // A lookup failure is not caught here, unlike in applyContainer.
            if (!this.completeRow.contains(mgr.getIdentifiableThrowRuntimeException(rowItem.getObjectID()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the XML representation of this object.
     *
     * @param name The element name.
     * @return XML representation of this object.
     */
    LNElement toElement(final String name) {
        Transaction tx = Transaction.current();
        LNElement e = new LNElement(name);
        // The accounting area flag is written under the attribute name "everything", the name
        // loadFromElement reads it back from.
        e
            .setAttribute(
                "everything",
                XMLUtil.toString(((Boolean)readField(EVERYTHING_ACCOUNTING_AREA_INDEX, tx)).booleanValue()));
        e.setAttribute("everyConsolidationArea", XMLUtil.toString(((Boolean)readField(EVERYTHING_CONSOLIDATION_AREA_INDEX, tx)).booleanValue()));
        for (Identifiable rowItem : this.completeRow) {
            LNElement rowItemElement = new LNElement("CompleteRowElement");
            rowItemElement.setAttribute("rowItemOID", XMLUtil.toString(rowItem.getObjectID()));
            e.addChild(rowItemElement);
        }
        // Each column becomes a ColumnEntry carrying its integer month key, with the column's own
        // element as the ColumnItem child.
        for (Map.Entry<Integer, AuditTrailPermissionColumn> entry : this.columns.entrySet()) {
            int month = entry.getKey().intValue();
            LNElement columnElement = new LNElement("ColumnEntry");
            columnElement.setAttribute("month", XMLUtil.toString(month));
            columnElement.addChild(entry.getValue().toElement("ColumnItem"));
            e.addChild(columnElement);
        }
        return e;
    }

    private void loadFromElement(LNElement element) {
        Transaction tx = Transaction.current();
        // A missing "everything" attribute reads as false.
        writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "everything", false)),
            EVERYTHING_ACCOUNTING_AREA_INDEX,
            tx);
        // Because && short-circuits, the parent's type is read only when the attribute is absent.
        if (!XMLUtil.containsAttribute(element, "everyConsolidationArea")
            && XMLUtil.getByte(element.getParent(), "type") == 2) {
            // attribute missing: a parent of type 2 permits every consolidation area
            writeField(Boolean.valueOf(true), EVERYTHING_CONSOLIDATION_AREA_INDEX, tx);
        } else {
            writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "everyConsolidationArea", false)),
                EVERYTHING_CONSOLIDATION_AREA_INDEX,
                tx);
        }
        LNElement itemChild;
        for (Object item : element.getChildren("CompleteRowElement")) {
            itemChild = (LNElement)item;
            // Unlike applyContainer, an unresolvable row id is not caught here, so it stops the
            // load.
            this.completeRow.add((Identifiable)XMLRestoreContext
                .getIdentifiableThrowRuntimeException(itemChild, "rowItemOID"));
        }
        for (Object column : element.getChildren("ColumnEntry")) {
            itemChild = (LNElement)column;
            int month = XMLUtil.getInteger(itemChild, "month");
            // The month attribute is stored as the key as it stands, in the same integer form that
            // toElement wrote.
            this.columns.put(Integer.valueOf(month), new AuditTrailPermissionColumn(itemChild.getChild("ColumnItem")));
        }
        fireListenerModified();
    }

    /**
     * Chooses which column booking isBookedFor checks, and so which booking inverts the default.
     */
    enum PermissionBookingWorkspace {
        ACCOUNTING_AREA_WORKSPACE,
        CONSOLIDATION_AREA_WORKSPACE,
        BOTH_WORKSPACES
    }

    /**
     * Slot numbers matching the switch cases of _ln_getFieldValue and _ln_setFieldValue; index 4
     * lies past the four slots reported by _ln_getFieldCount.
     */
    private static int COLUMNS_INDEX = 0;
    private static int COMPLETE_ROW_INDEX = 1;
    private static int EVERYTHING_ACCOUNTING_AREA_INDEX = 2;
    private static int EVERYTHING_CONSOLIDATION_AREA_INDEX = 3;
    private static int RESERVED_INDEX = 4;

    private Object readField(int pIndex, Transaction pTx) {
        // Reads through the transaction's change manager, so the value returned is the one visible
        // in that transaction; callers cast it to Boolean.
        return _ln_getChangeManager(pTx).getFieldValue(this, (pIndex + 0), pTx);
    }

    private void writeField(Object pNewValue, int pIndex, Transaction pTx) {
        _ln_getChangeManager(pTx).setFieldValue(this, (pIndex + 0), pNewValue, pTx);
    }

    private Object readSwapField(int pIndex, Transaction pTx) {
        // Swap slots are numbered after the superclass's field count, while _ln_isSwappedField
        // reports none of this class's fields as swapped.
        return pTx.readSwapData(this, pIndex + super._ln_getFieldCount());
    }
    
    private void writeSwapField(Object pNewValue, int pIndex, Transaction pTx) {
        pTx.writeSwapData(this, pIndex + super._ln_getFieldCount(), (Data) pNewValue);
    }

    public AuditTrailPermissionSupport(InstanceConstructorElement e) {
        super(e);
    }
    
    /**
     * Maps slot indices to fields; any index outside 0 to 3 throws.
     */
    public Object _ln_getFieldValue(int index) 
    {
        	switch (index) {
        	case 0: 
        		return this.columns;
        	case 1: 
        		return this.completeRow;
        	case 2: 
        		return this.everyAccountingArea;
        	case 3: 
        		return this.everyConsolidationArea;
        	default: throw new IllegalStateException("wrong index: " + index);
        	}
    }
    
    public void _ln_setFieldValue(int index, Object value) 
    {
        	switch (index) {
        	case 0: 
        		this.columns = (PersistentMap<Integer, AuditTrailPermissionColumn>) value;
        		return;
        	case 1: 
        		this.completeRow = (PersistentSet<Identifiable>) value;
        		return;
        	case 2: 
        		// Unboxes the value, so null here would throw a NullPointerException.
        		this.everyAccountingArea = (Boolean) value;
        		return;
        	case 3: 
        		this.everyConsolidationArea = (Boolean) value;
        		return;
        	default: throw new IllegalStateException("wrong index: " + index);
        	}
    }
    
    @Override
    public int _ln_getFieldCount() 
    {
        	// Must agree with the four cases handled by each index switch in this class.
        	return 4;
    }
    
    public String _ln_getFieldName(int index) 
    {
        	switch (index) {
        	case 0: 
        		return "columns";
        	case 1: 
        		return "completeRow";
        	case 2: 
        		return "everyAccountingArea";
        	case 3: 
        		return "everyConsolidationArea";
        	default: throw new IllegalStateException("wrong index: " + index);
        	}
    }

    /**
     * Every slot reports false, so none of this class's fields is kept in swap data.
     */
    public boolean _ln_isSwappedField(int index) 
    {
            switch (index) {
            case 0: 
                return false;
            case 1: 
                return false;
            case 2: 
                return false;
            case 3: 
                return false;
            default: throw new IllegalStateException("wrong index: " + index);
            }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable passed in is thrown unchanged; the
        // RuntimeException return type lets a caller write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
