/*
 * Keeps a month range on a consolidated statement tree node and ties it to the TimeLevel dimension
 * of the node's multidimensional tree. The range lives in one persistent field, index 13, which
 * ordinary code reads and writes through the current Transaction's change manager, while the _ln_
 * methods expose the field to the persistence layer. setMonthRange validates against the tree's
 * time level, whereas construction from a MonthRange checks only for null and XML loading stores
 * the attribute as it is. Once registered, the node listens to the time level model and clips its
 * range whenever its time level's month range changes.
 */
package com.calnolio.summa.database.model.multidimensional;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.PasteValidator;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.PersistentMonthRange;
import com.calnolio.sarah.shared.datamodel.app.AdjustForCopyHelper;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelMonthRangeValidator;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.JournalDependantPasteValidator;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;

import java.util.Map;
import java.util.Objects;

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
 * A consolidated statement node that is part of a tree with a time level dimension.
 */
public abstract class ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode extends
    ConsolidatedStatementMultidimensionalTreeNode implements ConsolidatedStatementContext, DefaultObjectGraphMember {
    /**
     * Backing field at persistence index 13; normal code reaches it through readMonthRangeSlot and
     * writeMonthRangeSlot, the _ln_ accessors directly.
     */
    private PersistentMonthRange persistentMonthRange;
    /**
     * Offset within this class's own fields; the slot helpers add 13 to it, giving field index 13.
     */
    private static final int MONTH_RANGE_SLOT = 0;

    protected ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode(MonthRange monthRange) {
        // No time level is passed, so only the null check in assignMonthRange applies and the tree
        // is not consulted.
        this.assignMonthRange(monthRange, null);
    }

    protected ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode(LNElement element) {
        super(element);
        // Fills the field from the element's monthRange attribute, the counterpart of
        // fillXMLElement2.
        this.loadMonthRange(element);
    }

    @Override
    public PersistentGroup getPersistentGroup() {
        // Throws NullPointerException when the node is not in a tree.
        return Objects.requireNonNull(getTree()).getDimensionElement(TreeDimension.GROUP);
    }

    @Override
    public TimeLevel getTimeLevel() {
        return Objects.requireNonNull(getTree()).getDimensionElement(TreeDimension.TIME_LEVEL);
    }

    @Override
    public MonthRange getMonthRange() {
        Transaction transaction = Transaction.current();
        // The cast assumes the slot holds a PersistentMonthRange.
        return ((PersistentMonthRange) this
            .readMonthRangeSlot(MONTH_RANGE_SLOT, transaction)).getMonthRange();
    }

    public void setMonthRange(MonthRange monthRange) {
        // Unlike the MonthRange constructor, this needs a tree with a TIME_LEVEL dimension and
        // checks that the range lies within that time level.
        this.assignMonthRange(monthRange, this.requireTimeLevel());
    }

    @Override
    public void register(ListenerRegistrationHelper listenerRegistrationHelper) {
        InnerMultidimensionalTree tree = this.getTree();
        // Subscribes to the time level model only when the tree has a TIME_LEVEL dimension; this
        // is what lets propertyChange see month range changes.
        if (tree != null && tree.containsDimension(TreeDimension.TIME_LEVEL)) {
            listenerRegistrationHelper.register(SummaRoot.current().getTimeLevelModel());
        }

    }

    public void propertyChange(PersistentNotificationKey persistentNotificationKey,
                               PropertyChangeEvent propertyChangeEvent) {
        if (propertyChangeEvent.getPropertyName().equals("propertyMonthRangeChanged")) {
            InnerMultidimensionalTree tree = this.getTree();
            if (tree != null && tree.containsDimension(TreeDimension.TIME_LEVEL)) {
                TimeLevel timeLevel = (TimeLevel) propertyChangeEvent.getOwner();
                // Only changes to the time level this node's tree uses matter; other time levels
                // are ignored.
                if (timeLevel.equals(this.requireTimeLevel())) {
                    // Example: node range Jan–Dec with new usable range Apr–Jun becomes Apr–Jun;
                    // node range Jul–Dec with usable range Jan–Mar has no overlap, and
                    // clipMonthRange throws.
                    this.clipMonthRange(timeLevel.getUsableMonthRange());
                }

            }
        }
    }

    @Override
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node) {
        super.configureNode(copyContext, node);
        ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode tdNode =
            (ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode) node;
        // The copy takes this node's range adjusted against the usable range of the copy's own
        // time level, so the containment check in setMonthRange is made against the target tree.
        tdNode.setMonthRange(AdjustForCopyHelper
            .adjustMonthRange(this.getMonthRange(), tdNode.requireTimeLevel().getUsableMonthRange()));
    }

    @Override
    protected void addAdditionalData(Map<String, Object> additionalDataMap) {
        super.addAdditionalData(additionalDataMap);
        // Stores the time level by object ID and the range itself; setAdditionalPanelData reads
        // back only the monthRange key.
        additionalDataMap.put("timeLevel", this.requireTimeLevel().getObjectID());
        additionalDataMap.put("monthRange", this.getMonthRange());
    }

    @Override
    protected void setAdditionalPanelData(Map<String, Object> additionalPanelDataMap) {
        // The value goes through setMonthRange, so it is validated against the current time level.
        this.setMonthRange((MonthRange) additionalPanelDataMap.get("monthRange"));
    }

    @NotNull
    private TimeLevel requireTimeLevel() {
        InnerMultidimensionalTree tree = this.getTree();
        if (tree != null && tree.containsDimension(TreeDimension.TIME_LEVEL)) {
            return tree.getDimensionElement(TreeDimension.TIME_LEVEL);
        }
        throw new IllegalStateException("this node needs a multiDimensional tree with a TimeLevel dimension");
    }

    protected PasteValidator getPasteValidator() {
        return JournalDependantPasteValidator.ENSURE_MULTIDIMENSIONAL_TREE;
    }

    private void assignMonthRange(MonthRange monthRange, @Nullable TimeLevel timeLevel) {
        Transaction transaction = Transaction.current();
        // Validation runs before the write, so a rejected range leaves the stored value unchanged.
        TimeLevelMonthRangeValidator.requireNonNull(monthRange, this.getNameAsString());
        if (timeLevel != null) {
            TimeLevelMonthRangeValidator.checkIsContainedInTimeLevel(monthRange, timeLevel, this.getNameAsString());
        }

        // Each assignment wraps the range in a new PersistentMonthRange before scheduling a model
        // edit event.
        this.writeMonthRangeSlot(new PersistentMonthRange(monthRange), MONTH_RANGE_SLOT, transaction);
        this.scheduleModelEditEvent();
    }

    private void clipMonthRange(MonthRange clippingBorder) throws IllegalUserActionException {
        Transaction transaction = Transaction.current();
        PersistentMonthRange currentMonthRange =
            (PersistentMonthRange) this.readMonthRangeSlot(MONTH_RANGE_SLOT, transaction);
        // An empty slot means there is nothing to clip, so the node is left unchanged.
        if (currentMonthRange != null) {
            MonthRange restrictedMonthRange = this.getMonthRange().getInterSection(clippingBorder);
            // A null intersection means the old range and the new border share no month.
            if (restrictedMonthRange == null) {
                InnerMultidimensionalTree tree = this.getTree();
                assert tree != null;

                // The change is refused with a user-facing error naming the node's type, the
                // node's name and the tree's name.
                throw new IllegalUserActionException(
                    UIText.textDE("Der %1 '%2' in der Struktur '%3' lässt diese Änderung nicht zu.")
                        .param("%1", (Data) this.getType()).param("%2", (Data) this.getName())
                        .param("%3", (Data) tree.getName()).build());
            }

            // Goes through setMonthRange, so the clipped range is checked against the time level
            // again.
            this.setMonthRange(restrictedMonthRange);
        }

    }

    @Override
    protected void fillXMLElement2(LNElement element) {
        super.fillXMLElement2(element);
        // Written with LisaXMLUtil as a monthRange attribute, the format loadMonthRange reads
        // back.
        element.setAttribute("monthRange", LisaXMLUtil.toString(this.getMonthRange()));
    }

    private void loadMonthRange(LNElement element) {
        Transaction transaction = Transaction.current();
        // Stores the parsed range directly, without the null or containment checks and without an
        // edit event.
        this.writeMonthRangeSlot(new PersistentMonthRange(LisaXMLUtil
            .getMonthRange(element, "monthRange")), MONTH_RANGE_SLOT, transaction);
    }

    // Field indices below 13 belong to the superclass; this class adds one field at index 13.
    @Override
    public Object _ln_getFieldValue(int i) {
        if (i < 13) {
            return super._ln_getFieldValue(i);
        }
        // Only index 13 maps to this class's field; any higher index falls through to the
        // exception.
        switch (i - 13) {
            case 0:
                return persistentMonthRange;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object o) {
        if (i < 13) {
            super._ln_setFieldValue(i, o);
            return;
        }
        switch (i - 13) {
            case 0:
                persistentMonthRange = (PersistentMonthRange) o;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // 13 inherited fields plus persistentMonthRange.
        return 14;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 13) {
            return super._ln_getFieldName(i);
        }
        switch (i - 13) {
            case 0:
                return "persistentMonthRange";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 13) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 13) {
            case 0:
                // The month range field is not a swapped field.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readMonthRangeSlot(int slot, Transaction transaction) {
        // Adding 13 makes slot 0 address persistentMonthRange; the value comes from the
        // transaction's change manager.
        return _ln_getChangeManager(transaction).getFieldValue(this, slot + 13, transaction);
    }

    private void writeMonthRangeSlot(Object value, int slot, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, slot + 13, value, transaction);
    }

    private Object readSwappedSlot(int slot, Transaction transaction) {
        // Swapped slots are offset by the superclass field count rather than by a fixed 13.
        return transaction.readSwapData(this, slot + super._ln_getFieldCount());
    }

    private void writeSwappedSlot(Object value, int slot, Transaction transaction) {
        transaction.writeSwapData(this, slot + super._ln_getFieldCount(), (Data) value);
    }

    public ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode(LogConstructorElement element) {
        super(element);
    }

    public ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode(InstanceConstructorElement element) {
        super(element);
    }
}
