package com.calnolio.summa.database.model.datalevel;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.state.State;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.database.notification.StateModelEvent;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.state.SummaStateFolderTreeDataNode;
import com.calnolio.summa.shared.container.state.TimeLevelStateTreeDataNode;

import java.util.Iterator;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

/**
 * Implementation of a {@link State} that holds the {@link TimeLevel}s whose usable month range starts after an open
 * actual booking {@link Month month}; they are displayed by a {@link TimeLevelStateTreeDataNode}.
 */
public class TimeLevelStateOpenMonths extends DefaultPersistentObject implements State, DefaultObjectGraphMember {

    /**
     * Persistent field 0. It is always read and written through the change manager with the
     * current transaction, never directly.
     */
    private PersistentHashSet<TimeLevel> planningLevelsWithOpenMonth;

    // field indices
    private static int openMonthsFieldIndex = 0;
    private static int spareFieldIndex = openMonthsFieldIndex + 1;

    /**
     * Creates an empty {@link TimeLevelStateOpenMonths}.
     */
    public TimeLevelStateOpenMonths() {
        // Needs an active transaction, because the empty set is stored through the change manager.
        final Transaction txn = Transaction.current();
        setOpenMonthsField(new PersistentHashSet<TimeLevel>(), openMonthsFieldIndex, txn);
    }

    @Override
    public StateFolderTreeDataNode createStateTreeDataNode(final com.calnolio.permission.SecurityManager mgr) {
        final Transaction txn = Transaction.current();
        final StateModel stateModel = SummaRoot.current().getStateModel();
        final StateType stateType = StateType.TimeLevelOpenMonths;
        final StateFolderTreeDataNode root = new SummaStateFolderTreeDataNode(stateModel.getIndexOf(stateType),
                (NameData) stateModel.getFolderName(stateType), stateType);

        // Only levels the user may access are shown. Levels without permission stay in the set but
        // are left out of the tree.
        final PersistentHashSet<TimeLevel> openMonthSet = (PersistentHashSet<TimeLevel>) getOpenMonthsField(openMonthsFieldIndex, txn);
        for (final TimeLevel level : openMonthSet) {
            if (mgr.hasPermission(SummaPermissions.createTimeLevelAccessPermission(level.getObjectID(), false))) {
                root.addChild(new TimeLevelStateTreeDataNode(level.createIdentifiableView(), stateType));
            }
        }

        return root;
    }

    /**
     * Finds out whether the given {@link TimeLevel} is in the list of open months.
     */
    public boolean hasTimeLevelOpenMonth(final TimeLevel level) {
        final Transaction txn = Transaction.current();
        return ((PersistentHashSet<TimeLevel>) getOpenMonthsField(openMonthsFieldIndex, txn)).contains(level);
    }

    /**
     * No XML persistence
     */
    @Override
    public LNElement getLNXMLElement(final String tagName) {
        return new LNElement(tagName);
    }

    /**
     * No XML persistence
     */
    @Override
    public void initByXMLElement(final LNElement xml) {
    }

    /**
     * Schedules a state model event and refreshes the list of {@link TimeLevel}s with open months. If the given level
     * is the actual time level, a model edit event is scheduled for every time level.
     */
    public void changed(final TimeLevel level) {
        // Notifies listeners of this state's folder, then rebuilds the set.
        NotificationHandler.current().schedule(new StateModelEvent(StateType.TimeLevelOpenMonths));

        // A change to the actual level can change the open months seen by every level, so all of
        // them get an edit event.
        if ((level instanceof ActualTimeLevel)) {
            for (final Iterator<TimeLevel> it = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(true); //
                 it.hasNext(); ) {
                it.next().scheduleModelEditEvent();
            }
        }
        refreshOpenMonths();
    }

    /**
     * Updates the list of {@link TimeLevel}s that have open monthly bookings.
     */
    private void refreshOpenMonths() {
        // The set is cleared and rebuilt from scratch each time. Levels that are no longer
        // affected drop out.
        final Transaction txn = Transaction.current();
        ((PersistentHashSet<TimeLevel>) getOpenMonthsField(openMonthsFieldIndex, txn)).clear();

        // Open months are searched before the actual level's last month, and only the earliest one
        // matters. A level is listed only when its usable range starts strictly after it. E.g.
        // with March open, a level starting April is listed and one starting March is not.
        final Month firstOpenMonth = findFirstOpenActualMonth(SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().getLastMonth());
        if (firstOpenMonth != null) {
            for (final Iterator<TimeLevel> it = SummaRoot.current().getTimeLevelModel()
                    .getTimeLevelIterator(true); it.hasNext(); ) {
                final TimeLevel timeLevel = it.next();
                if ((timeLevel.getUsableMonthRange().getFirstMonth()).after(firstOpenMonth)) {
                    ((PersistentHashSet<TimeLevel>) getOpenMonthsField(openMonthsFieldIndex, txn)).add(timeLevel);
                }
            }
        }
    }

    /**
     * Returns the first of the open actual booking months before the given month.
     *
     * @param month the month before which the audit trail is searched for open actual booking months
     * @return the first open actual booking month or <code>null</code> if there is none
     */
    private static Month findFirstOpenActualMonth(final Month month) {
        final TreeSet<Month> monthSet = SummaRoot.current().getAuditTrailManager().getOpenActualBookingMonthsBeforeGivenMonth(month, true);

        // first() is the lowest month in the set's ordering. An empty set yields null, which
        // leaves the rebuilt set empty.
        return !monthSet.isEmpty() ? monthSet.first() : null;
    }


    /**
     * The index switches here, _ln_getFieldCount and _ln_getFieldName must describe the same
     * fields. Any added field needs an entry in all four.
     */
    public Object _ln_getFieldValue(final int index) {
        switch (index) {
            case 0:
                return planningLevelsWithOpenMonth;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(final int index, final Object fieldValue) {
        switch (index) {
            case 0:
                planningLevelsWithOpenMonth = (PersistentHashSet<TimeLevel>) fieldValue;
                return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    public String _ln_getFieldName(final int index) {
        switch (index) {
            case 0:
                // The stored name differs from the Java field name. The two are matched only by
                // index.
                return "planningTimeLevelsWithOpenMonth";
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public boolean _ln_isSwappedField(final int index) {
        switch (index) {
            case 0:
                return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }


    private Object getOpenMonthsField(final int fieldIndex, final Transaction txn) {
        // Regular fields use the index unshifted.
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 0, txn);
    }

    private void setOpenMonthsField(final Object value, final int fieldIndex, final Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 0, value, txn);
    }

    /**
     * Swap fields are addressed after the superclass's field count.
     */
    private Object getSwapField(final int fieldIndex, final Transaction txn) {
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void setSwapField(final Object value, final int fieldIndex, final Transaction txn) {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    public TimeLevelStateOpenMonths(final LogConstructorElement lce) {
        super(lce);
    }

    public TimeLevelStateOpenMonths(final InstanceConstructorElement ice) {
        super(ice);
    }
}
