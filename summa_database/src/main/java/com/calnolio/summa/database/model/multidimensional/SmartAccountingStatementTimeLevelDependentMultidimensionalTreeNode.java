package com.calnolio.summa.database.model.multidimensional;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.PersistentMonthRange;
import com.calnolio.sarah.shared.datamodel.app.AdjustForCopyHelper;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelMonthRangeValidator;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This {@link SmartAccountingStatementMultidimensionalTreeNode} is for use with a multidimensional tree
 * having also a {@link MonthRange} as attribute. The month range will be restricted to the usable month range of the
 * trees time level.
 */
public abstract class SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode extends SmartAccountingStatementMultidimensionalTreeNode
        implements DefaultObjectGraphMember
{
    /**
     * Since this node is also time dependent, this field contains the value of the {@link MonthRange} for this node.
     */
    private PersistentMonthRange persistentMonthRange;

    // field indices relative to the persistent fields of this class
    private static int monthRangeIndex = 0;
    private static int defaultMonthIndex = 1;

    /**
     * Creates a new instance of this node.
     */
    protected SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode(MonthRange defaultMonthRange)
    {
        // With no time level passed, only the null check applies, so any non-null default range is
        // stored at construction.
        storeMonthRange(defaultMonthRange, null);
    }

    protected SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode(LNElement treeNode)
    {
        super(treeNode);
        // The value is written straight to the field, with no containment check and no model edit
        // event.
        loadMonthRangeFromElement(treeNode);
    }

    /**
     * Retrieves the month range of this node.
     */
    public MonthRange getMonthRange()
    {
        Transaction transaction = Transaction.current();
        return ((PersistentMonthRange)readMonthRangeField(monthRangeIndex, transaction)).getMonthRange();
    }

    /**
     * Sets a new month range for this node. The month range is checked against the usable month range of the
     * associated time level.
     */
    public void setMonthRange(MonthRange newMonthRange)
    {
        // getTimeLevel throws IllegalStateException if the node's tree is missing or has no
        // TIME_LEVEL dimension.
        storeMonthRange(newMonthRange, getTimeLevel());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register(ListenerRegistrationHelper registrationHelper)
    {
        InnerMultidimensionalTree tree = getTree();
        // Only trees with a time level dimension listen to the time level model; other nodes get
        // no notifications.
        if (tree == null || !tree.containsDimension(TreeDimension.TIME_LEVEL))
        {
            return;
        }
        SummaRoot root = SummaRoot.current();
        registrationHelper.register(root.getTimeLevelModel());
    }

    public void propertyChange(PersistentNotificationKey notificationKey, PropertyChangeEvent event)
    {
        final String propertyName = event.getPropertyName();
        // Only month range changes matter; all other property changes are ignored.
        boolean indicator = propertyName.equals("propertyMonthRangeChanged");
        if (indicator)
        {
            InnerMultidimensionalTree tree = getTree();
            if (tree == null || !tree.containsDimension(TreeDimension.TIME_LEVEL))
            {
                return;
            }
            TimeLevel timeLevel = (TimeLevel)event.getOwner();
            // Changes to other time levels are ignored; only the time level of this node's tree
            // can restrict it.
            if (timeLevel.equals(getTimeLevel()))
            {
                restrictMonthRange(timeLevel.getUsableMonthRange());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureNode(@NotNull final CopyContext copyContext, @NotNull final Node newNode)
    {
        // The superclass runs first so that the new node is configured before its time level is
        // read.
        super.configureNode(copyContext, newNode);
        final SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode myNewNode = (SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode)newNode;
        // The source range is adjusted to the target's usable range first, because setMonthRange
        // rejects ranges not contained in it.
        myNewNode.setMonthRange(AdjustForCopyHelper.adjustMonthRange(getMonthRange(), myNewNode.getTimeLevel().getUsableMonthRange()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addAdditionalData(final Map<String, Object> additionalData)
    {
        super.addAdditionalData(additionalData);
        // Throws IllegalStateException when the tree has no time level dimension.
        additionalData.put("timeLevel", getTimeLevel().getObjectID());
        additionalData.put("monthRange", getMonthRange());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setAdditionalPanelData(final Map<String, Object> additionalData)
    {
        // A missing "monthRange" entry is rejected by the non-null check in storeMonthRange.
        setMonthRange((MonthRange)additionalData.get("monthRange"));
    }

    /**
     * Gets the time level dimension element of the tree of this node.
     *
     * @return the time level of the tree of this node
     * @throws IllegalStateException If this node is not attached to an dimensional tree or that that tree does not
     *                               hold a TimeLevel.
     */
    @NotNull
    private TimeLevel getTimeLevel()
    {
        final InnerMultidimensionalTree tree = getTree();
        if (tree == null || !tree.containsDimension(TreeDimension.TIME_LEVEL))
        {
            throw new IllegalStateException("this node needs a multiDimensional tree with a TimeLevel dimension");
        }
        return (TimeLevel)tree.getDimensionElement(TreeDimension.TIME_LEVEL);
    }

    /**
     * Stores a new MonthRange for this node. If a TimeLevel is given, the MonthRange is checked to be contained in it.
     *
     * @param newMonthRange The MonthRange to store
     * @param timeLevel     The TimeLevel (maybe null, in this case no usable month range is taken into account)
     */
    private void storeMonthRange(final MonthRange newMonthRange, @Nullable final TimeLevel timeLevel)
    {
        final Transaction transaction = Transaction.current();
        // The null check runs before anything is written, so a rejected range leaves the stored
        // value unchanged.
        TimeLevelMonthRangeValidator.requireNonNull(newMonthRange, getNameAsString());
        if (timeLevel != null)
        {
            TimeLevelMonthRangeValidator.checkIsContainedInTimeLevel(newMonthRange, timeLevel, getNameAsString());
        }
        writeMonthRangeField(new PersistentMonthRange(newMonthRange), monthRangeIndex, transaction);
        // The edit event is scheduled only after a successful write.
        scheduleModelEditEvent();
    }

    /**
     * Restricts the current month range of this node to the given usable month range.
     *
     * @param usableMonthRange The usable month range to restrict the current month range of this element.
     * @throws IllegalUserActionException if the current month range does not intersect the usable month range
     */
    private void restrictMonthRange(final MonthRange usableMonthRange) throws IllegalUserActionException
    {
        final Transaction transaction = Transaction.current();
        // Return early when no month range has been written yet, because getMonthRange would
        // otherwise cast and dereference an unset value.
        if ((PersistentMonthRange)readMonthRangeField(monthRangeIndex, transaction) == null)
        {
            return;
        }
        final MonthRange monthRange = getMonthRange();
        // The range is narrowed to the overlap, e.g. Jan–Dec with a usable range of Apr–Jun
        // becomes Apr–Jun; a disjoint pair yields null.
        final MonthRange adjustedRange = monthRange.getInterSection(usableMonthRange);
        if (adjustedRange == null)
        {
            final InnerMultidimensionalTree tree = getTree();
            assert tree != null;
            final UIText errText = UIText.textDE("Der %1 '%2' in der Struktur '%3' l\u00e4sst diese \u00c4nderung nicht zu.")
                    .param("%1", (Data)getType()).param("%2", (Data)getName()).param("%3", (Data)tree.getName()).build();
            // The time level change is vetoed because this node would be left without any valid
            // month.
            throw new IllegalUserActionException(errText);
        }
        // The intersection lies inside the usable range, so the containment check in setMonthRange
        // passes.
        setMonthRange(adjustedRange);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fillXMLElement2(LNElement treeNode)
    {
        super.fillXMLElement2(treeNode);
        // This is written under the same "monthRange" attribute that loadMonthRangeFromElement
        // reads back.
        treeNode.setAttribute("monthRange", LisaXMLUtil.toString(getMonthRange()));
    }

    /**
     * Loads the persistent value of the node from the XML-element.
     *
     * @param treeNode The XML-element holding the value of the element
     */
    private void loadMonthRangeFromElement(LNElement treeNode)
    {
        final Transaction transaction = Transaction.current();
        writeMonthRangeField(new PersistentMonthRange(LisaXMLUtil.getMonthRange(treeNode, "monthRange")), monthRangeIndex, transaction);
    }

    @Override
    public java.lang.Object _ln_getFieldValue(int index)
    {
        // Fields 0 to 12 belong to the superclass chain, so this class's only persistent field
        // sits at absolute index 13. This offset, the one in each other _ln_ method and in
        // readMonthRangeField and writeMonthRangeField, and the count of 14 must all change
        // together if a superclass gains a field.
        if (index < 13) return super._ln_getFieldValue(index);

        switch (index - 13)
        {
            case 0:
                return persistentMonthRange;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, java.lang.Object value)
    {
        if (index < 13)
        {
            super._ln_setFieldValue(index, value);
            return;
        }

        switch (index - 13)
        {
            case 0:
                this.persistentMonthRange = (PersistentMonthRange)value;
                return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount()
    {
        // The superclass's 13 fields plus persistentMonthRange; returning a different count would
        // leave index 13 unreachable or expose an index that every switch here rejects.
        return 14;
    }

    @Override
    public java.lang.String _ln_getFieldName(int index)
    {
        if (index < 13) return super._ln_getFieldName(index);

        switch (index - 13)
        {
            case 0:
                return "persistentMonthRange"; //$NON-NLS-1$
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index)
    {
        if (index < 13) return super._ln_isSwappedField(index);

        switch (index - 13)
        {
            case 0:
                // The month range is held as a regular field, not as swap data.
                return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private java.lang.Object readMonthRangeField(int fieldIndex, ln.imdb.txn.Transaction t)
    {
        // The index is relative to this class, so monthRangeIndex 0 reads absolute field 13, going
        // through the transaction's change manager rather than the plain Java field.
        return _ln_getChangeManager(t).getFieldValue(this, (fieldIndex + 13), t);
    }

    private void writeMonthRangeField(java.lang.Object value, int fieldIndex, ln.imdb.txn.Transaction t)
    {
        _ln_getChangeManager(t).setFieldValue(this, (fieldIndex + 13), value, t);
    }

    private java.lang.Object readSwappedMonthRange(int fieldIndex, ln.imdb.txn.Transaction t)
    {
        return t.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwappedMonthRange(java.lang.Object value, int fieldIndex, ln.imdb.txn.Transaction t)
    {
        t.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)value);
    }

    // ln.imdb.persistent.LogConstructor
    public SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode(LogConstructorElement elem)
    {
        // No month range validation or model edit event happens on this path.
        super(elem);
    }

    // ln.imdb.snapshot.api.InstanceConstructor
    public SmartAccountingStatementTimeLevelDependentMultidimensionalTreeNode(InstanceConstructorElement elem)
    {
        super(elem);
    }
}
