package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An {@link AuditTrailPermissionColumn} holds the complete-column flags for the accounting area and the
 * consolidation area and keeps a set of all checkpoints that are selected in the column.
 */
public class AuditTrailPermissionColumn
        extends DefaultPersistentObject
        implements PersistentListener, DefaultObjectGraphMember
{

    private boolean completeColumnAccountingArea;
    private boolean completeColumnConsolidationArea;
    private PersistentSet<AuditTrailCheckPointKey> selectedItems;
    private static int ACCOUNTING_AREA_INDEX = 0;
    private static int CONSOLIDATION_AREA_INDEX = 1;
    private static int SELECTED_ITEMS_INDEX = 2;
    private static int UNUSED_INDEX = 3;

    /**
     * Create a new {@link AuditTrailPermissionColumn} from the given container. All items from the container will be tracked.
     *
     * @param container Container representing a checkpoint column cell with all selected items. Changes to the items contained in the given
     * container will not get reflected by this checkpoint column cell.
     */
    AuditTrailPermissionColumn(AuditTrailPermissionColumnContainer container)
    {
        super();

        // transient initialization
        Transaction trans = Transaction.current();

        // initialize items
        selectedItems = new PersistentHashSet();

        // applying constructor parameter
        writeField(container.isCompleteAccountingAreaColumn(), ACCOUNTING_AREA_INDEX, trans);
        writeField(container.isCompleteConsolidationAreaColumn(), CONSOLIDATION_AREA_INDEX, trans);

        // register
        for (IdentifiableView identifiableView : (Set<IdentifiableView>) (Set) container.getUnmodifiableSelectedItems())
        {
            // Each view is resolved to its persistent key. A resolved object that is not an
            // AuditTrailCheckPointKey fails the cast.
            AuditTrailCheckPointKey item = (AuditTrailCheckPointKey) IdentifiableManager.current().getIdentifiableThrowRuntimeException(identifiableView.getObjectID());
            this.selectedItems.add(item);
        }
        // This fires after all items are added, so listeners see the complete selection.
        fireListenerModified();
    }

    /**
     * Create a new, empty, {@link AuditTrailPermissionColumn} with both complete-column flags set.
     */
    AuditTrailPermissionColumn()
    {
        super();

        // transient initialization
        Transaction trans = Transaction.current();

        // initialize items
        this.selectedItems = new PersistentHashSet();

        // applying constructor parameter
        writeField(true, ACCOUNTING_AREA_INDEX, trans);
        writeField(true, CONSOLIDATION_AREA_INDEX, trans);
    }
    
    /**
     * Create a new {@link AuditTrailPermissionColumn} from the given element.
     *
     * @param element element containing the data
     */
    AuditTrailPermissionColumn(LNElement element)
    {
        // The set must exist before loadFromElement adds the restored checkpoints to it.
        this.selectedItems = new PersistentHashSet();

        loadFromElement(element);
    }

    @Override
    public void register(ListenerRegistrationHelper helper)
    {
        //register for selected items
        helper.registerAll(selectedItems);
    }

    /**
     * Removes the killed subject from the selected items.
     *
     * @throws IllegalStateException if the subject is not one of the selected items
     */
    @Override
    public void subjectKilled(PersistentListenerSubject subject)
    {
        // A notification for an object that is not selected means registration and the set are out
        // of step. That is reported instead of being ignored.
        if (selectedItems.contains(subject))
        {
            selectedItems.remove(subject);
            return;
        }
        throw new IllegalStateException("did not register for object: " + subject + " but was notified!");
    }

    @Override
    public void subjectAdded(@NotNull PersistentListenerSubject subject, @Nullable DefaultIdentifiable subjectMasterData)
    {
        // Already-selected subjects are ignored, and subjects that are not checkpoint keys are
        // never added.
        if (selectedItems.contains(subject))
        {
            return;
        }

        if (subject instanceof AuditTrailCheckPointKey)
        {
            selectedItems.add((AuditTrailCheckPointKey) subject);
        }
    }

    /**
     * Create a checkpoint column container holding this column's flags and selected items.
     *
     * @param supportContainer counterpart of corresponding {@link AuditTrailPermissionSupport}
     */
    public AuditTrailPermissionColumnContainer createContainer(AuditTrailPermissionSupportContainer supportContainer)
    {
        Transaction trans = Transaction.current();

        // This local set shadows the persistent field and holds views, not keys.
        Set<IdentifiableView> selectedItems = new HashSet<IdentifiableView>();
        for (Identifiable key : this.selectedItems)
        {
            selectedItems.add(key.createIdentifiableView());
        }

        // The flags are read through the current transaction, not taken from the raw fields.
        return new AuditTrailPermissionColumnContainer((Boolean) readField(ACCOUNTING_AREA_INDEX, trans),
                (Boolean) readField(CONSOLIDATION_AREA_INDEX, trans),
                selectedItems,
                supportContainer
        );
    }

    /**
     * {@code true} iff the given container differs from this audit checkpoint cell in a flag or in its selected items.
     */
    boolean matchesContainer(AuditTrailPermissionColumnContainer container)
    {
        Transaction trans = Transaction.current();

        // This returns true on the first difference, so equal flags and equal items yield false.
        if (((Boolean) readField(ACCOUNTING_AREA_INDEX, trans)).booleanValue() != container.isCompleteAccountingAreaColumn())
        {
            return true;
        }

        if (((Boolean) readField(CONSOLIDATION_AREA_INDEX, trans)).booleanValue() != container.isCompleteConsolidationAreaColumn())
        {
            return true;
        }

        Set checkKeys = container.getUnmodifiableSelectedItems();

        return !hasSameItems(checkKeys);
    }

    boolean isBookedFor(AuditTrailPermissionSupport.PermissionBookingWorkspace workspace)
    {
        Transaction trans = Transaction.current();

        switch (workspace)
        {
            case ACCOUNTING_AREA_WORKSPACE:
                return (Boolean) readField(ACCOUNTING_AREA_INDEX, trans);
            case CONSOLIDATION_AREA_WORKSPACE:
                return (Boolean) readField(CONSOLIDATION_AREA_INDEX, trans);
            // This is true only when both flags are set. For example, accounting true and
            // consolidation false gives false.
            case BOTH_WORKSPACES:
                if (!(Boolean) readField(ACCOUNTING_AREA_INDEX, trans))
                {
                    // if not booked in accounting area - not matching - return false
                    return false;
                }
                if (!(Boolean) readField(CONSOLIDATION_AREA_INDEX, trans))
                {
                    // if not booked in consolidation area - not matching - return false
                    return false;
                }
                // if booked in both areas - matching - return true
                return true;
            default:
                throw new UnsupportedOperationException("snh: unsupported " + workspace);
        }
    }

    boolean containsKey(AuditTrailCheckPointKey key)
    {
        return selectedItems.contains(key);
    }

    void notifyKilled()
    {
        fireListenerKilled();
    }

    boolean hasSelectedItems()
    {
        return !selectedItems.isEmpty();
    }

    private boolean hasSameItems(Set<IdentifiableView> items)
    {
        // Unequal sizes mean the sets differ. With equal sizes, finding every incoming item among
        // the selected keys means both sets hold the same keys.
        if (selectedItems.size() != items.size())
        {
            return false;
        }

        IdentifiableManager manager = IdentifiableManager.current();

        for (IdentifiableView item : items)
        {
            // Each view is resolved by object ID through the current IdentifiableManager, because
            // the set holds persistent keys, not views.
            if (!selectedItems.contains(manager.getIdentifiableThrowRuntimeException(item.getObjectID())))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Create an element containing the checkpoint column cell's data.
     *
     * @param elementName name of new element
     * @return new element containing the checkpoint column cell's data
     */
    LNElement toElement(String elementName)
    {
        Transaction trans = Transaction.current();

        LNElement element = new LNElement(elementName);

        // The accounting flag is written as "completeColumn", and loadFromElement reads the same
        // names back. Renaming either attribute breaks the round trip for stored elements.
        element.setAttribute("completeColumn", XMLUtil.toString(((Boolean) readField(ACCOUNTING_AREA_INDEX, trans)).booleanValue()));
        element.setAttribute("completeColumnConsolidationArea", XMLUtil.toString(((Boolean) readField(CONSOLIDATION_AREA_INDEX, trans)).booleanValue()));

        for (Identifiable checkpoint : selectedItems)
        {
            LNElement checkpointElement = new LNElement("SelectedItem");
            checkpointElement.setAttribute("itemOID", XMLUtil.toString(checkpoint.getObjectID()));
            element.addChild(checkpointElement);
        }

        return element;
    }

    /**
     * Load data from {@code element} into this {@link AuditTrailPermissionColumn}.
     *
     * @param element element containing data
     */
    private void loadFromElement(LNElement element)
    {
        Transaction trans = Transaction.current();

        writeField(XMLUtil.getBoolean(element, "completeColumn", false), ACCOUNTING_AREA_INDEX, trans);

        // The consolidation flag defaults to true only when the attribute is missing and the
        // element three levels up has a "type" byte of 2. Otherwise it is read with a default of
        // false. The parent chain is walked only when the attribute is missing, so such elements
        // must be nested at least that deep.
        if (!XMLUtil.containsAttribute(element, "completeColumnConsolidationArea")
                && XMLUtil.getByte(element.getParent().getParent().getParent(), "type") == 2)
        {
            // legacy booking permission created set both booking areas to true
            writeField(true, CONSOLIDATION_AREA_INDEX, trans);
        }
        else
        {
            writeField(XMLUtil.getBoolean(element, "completeColumnConsolidationArea", false), CONSOLIDATION_AREA_INDEX, trans);
        }

        // Each "SelectedItem" child restores one key from its "itemOID" attribute. An element with
        // no such children yields an empty selection.
        for (LNElement checkpointElement : (List<LNElement>) (List) element.getChildren("SelectedItem"))
        {
            AuditTrailCheckPointKey checkpoint = (AuditTrailCheckPointKey) XMLRestoreContext.getIdentifiableThrowRuntimeException(checkpointElement, "itemOID");
            selectedItems.add(checkpoint);
        }

        fireListenerModified();
    }

    public Object _ln_getFieldValue(int index)
    {
        switch (index)
        {
            case 0:
                return this.completeColumnAccountingArea;
            case 1:
                return completeColumnConsolidationArea;
            case 2:
                return selectedItems;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value)
    {
        switch (index)
        {
            case 0:
                this.completeColumnAccountingArea = (Boolean) value;
                return;
            case 1:
                completeColumnConsolidationArea = (Boolean) value;
                return;
            case 2:
                selectedItems = (PersistentSet) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount()
    {
        // This must equal the number of cases handled by the _ln_ accessors and stay in step with
        // the index constants 0 to 2. Adding a persistent field means updating all of them
        // together.
        return 3;
    }

    public String _ln_getFieldName(int index)
    {
        switch (index)
        {
            case 0:
                return "completeColumnAccountingArea";
            case 1:
                return "completeColumnConsolidationArea";
            case 2:
                return "selectedItems";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index)
    {
        switch (index)
        {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction trans)
    {
        // Persistent fields start at offset 0, so the local index is used unchanged. Values go
        // through the change manager for the given transaction, so a read sees writes made earlier
        // in that transaction.
        return _ln_getChangeManager(trans).getFieldValue(this, index + 0, trans);
    }

    private void writeField(Object value, int index, Transaction trans)
    {
        _ln_getChangeManager(trans).setFieldValue(this, index + 0, value, trans);
    }

    private Object readSwapField(int index, Transaction trans)
    {
        // Swap data is addressed after the superclass fields, so the local index is shifted by the
        // superclass field count.
        return trans.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction trans)
    {
        trans.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * This constructor and the next leave field setup to the superclass and add no items
     * themselves.
     */
    public AuditTrailPermissionColumn(LogConstructorElement element)
    {
        super(element);
    }

    public AuditTrailPermissionColumn(InstanceConstructorElement element)
    {
        super(element);
    }
}
