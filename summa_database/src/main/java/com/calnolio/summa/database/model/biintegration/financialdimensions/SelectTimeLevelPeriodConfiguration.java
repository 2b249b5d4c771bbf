/*
 * Keeps a persistent, insertion-ordered list of selected TimeLevels and derives from it a sorted,
 * duplicate-free month array, a shared container of identifiable views, and an XML form that the
 * XML constructor reads back. It registers as a listener on its time levels and removes a level
 * from the list when that level is killed. It notifies its own listeners when a level is actually
 * added and when it is killed. The generated accessors expose the list to the persistence layer as
 * field 0, its only field.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationType;
import com.calnolio.summa.shared.biintegration.TimeLevelPeriodConfigurationContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * <p>
 * This period configuration (explicitly) configures a set of {@link TimeLevel 
 * TimeLevels}.
 * </p>
 */
public class SelectTimeLevelPeriodConfiguration extends DefaultPersistentObject 
implements PeriodConfiguration, PersistentListener, DefaultObjectGraphMember {
    /**
     * Chosen time levels in the order they were added; addTimeLevel keeps out duplicates and
     * subjectKilled removes killed levels.
     */
    private PersistentList<TimeLevel> selectedTimeLevels;

    private static int firstIndex = 0;

    private static int secondIndex = 1;

    public SelectTimeLevelPeriodConfiguration() {
        super();
        selectedTimeLevels = new PersistentArrayList<TimeLevel>();
    }

    public SelectTimeLevelPeriodConfiguration(LNElement xmlElement) {
        super();
        selectedTimeLevels = new PersistentArrayList<TimeLevel>();
        // The list must exist before restoring, because restoreTimeLevels clears it and then adds
        // to it.
        restoreTimeLevels(xmlElement);
    }

    @Override
    public Month[] getAllMonths() {
        // The TreeSet merges months shared by overlapping levels and sorts them by Month's natural
        // order; levels covering January–March and March–April yield four months with March once,
        // and no selected levels yield an empty array.
        Set<Month> allMonths = new TreeSet<Month>();
        for (TimeLevel timeLevel : selectedTimeLevels) {
            allMonths.addAll(Arrays.asList(timeLevel.getMonthRange().toArray()));
        }

        Month months[] = new Month[allMonths.size()];
        int i = 0;
        for (Month month : allMonths) {
            months[i++] = month;
        }

        return months;
    }

    public final void addTimeLevel(TimeLevel timeLevel) {
        // contains relies on equals; a level already present is ignored without an event, so
        // listeners hear only real changes.
        if (!selectedTimeLevels.contains(timeLevel)) {
            selectedTimeLevels.add(timeLevel);
            fireListenerModified();
        }
    }

    @Override
    public PeriodConfigurationContainer getPeriodConfigurationContainer() {
        // Each level is passed on as its identifiable view, not as the persistent object, in list
        // order.
        List timeLevels = new ArrayList<>();
        for (TimeLevel timeLevel : selectedTimeLevels) {
            timeLevels.add(timeLevel.createIdentifiableView());
        }
        return new TimeLevelPeriodConfigurationContainer(timeLevels);
    }

   // ---------------- PersistentListener code

    @Override
    public void register(ListenerRegistrationHelper listenerRegistration) {
        // Registers this listener with every currently selected level.
        listenerRegistration.registerAll(selectedTimeLevels);
    }

    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        // The cast relies on register having registered only selected TimeLevels. Removal here
        // fires no modified event.
        TimeLevel killedTimeLevel = (TimeLevel)subject;
        selectedTimeLevels.remove(killedTimeLevel);
    }

    @Override
    public void kill() {
        // Only notifies this object's listeners; the list itself is left as it is.
        fireListenerKilled();
    }

    // -------------- end PersistentListener code

    /**
     * Creates a new instance holding the same selected time levels as this one.
     */
    @Override
    public PeriodConfiguration createCopy() {
        // The copy refers to the same TimeLevel objects, and each addTimeLevel call fires a
        // modified event on the new copy.
        SelectTimeLevelPeriodConfiguration ret = new SelectTimeLevelPeriodConfiguration();

        for (TimeLevel timeLevel : selectedTimeLevels) {
            ret.addTimeLevel(timeLevel);
        }

        return ret;
    }

    public Collection<TimeLevel> getSelectedTimeLevels() {
        // Read-only view: callers cannot change the list, but later changes to it show through.
        return Collections.unmodifiableCollection(selectedTimeLevels);
    }

    private void restoreTimeLevels(LNElement xmlElement) {
        // Children are read in document order and each timeLevelOID is resolved through the
        // restore context. Clearing first makes a restore replace the list rather than merge into
        // it, and repeated OIDs collapse to one entry through addTimeLevel.
        List<LNElement> list = xmlElement.getChildren("TimeLevel");
        selectedTimeLevels.clear();
        for (LNElement childElement : list) {
            addTimeLevel((TimeLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(
                    XMLUtil.getLong(childElement, "timeLevelOID")));
        }
    }

    @Override
    public LNElement getXMLElement(String name) {
        LNElement ret = new LNElement(name);
        // The type attribute marks the element as a selected-datalevel configuration, and each
        // child carries the object ID that restoreTimeLevels reads back.
        ret.setAttribute("periodConfigurationType", XMLUtil.toString(PeriodConfigurationType.SELECTED_DATALEVEL.name()));

        for (TimeLevel timeLevel : selectedTimeLevels) {
            LNElement timeLevelElement = new LNElement("TimeLevel");
            timeLevelElement.setAttribute("timeLevelOID", XMLUtil.toString(timeLevel.getObjectID()));
            ret.addChild(timeLevelElement);
        }

        return ret;
    }

// ---------- generated code 
    @Override
    public Object _ln_getFieldValue(int index) {
        try {
            // Index 0 is the only field; any other index throws IllegalStateException, which
            // wrapException passes on unchanged.
            switch (index) {
                case 0: {
                    return selectedTimeLevels;
                }
            }
            throw new IllegalStateException("wrong index: " + index);
        } 
        catch (IllegalStateException x) {
          throw wrapException(x);
        }
      }
    
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        try {
            switch (index) {
                case 0: {
                    // The cast checks only PersistentList, since element types are erased.
                    selectedTimeLevels = (PersistentList<TimeLevel>) value;
                    return;
                }
            }
            throw new IllegalStateException("wrong index: " + index);
        } 
        catch (IllegalStateException x) {
          throw wrapException(x);
        }
      }
    
    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases handled in the index switches.
        return 1;
    }

    @Override
    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
                case 0: {
                    return "selectedTimeLevels";
                }
            }
            throw new IllegalStateException("wrong index: " + index);
        } 
        catch (IllegalStateException x) {
          throw wrapException(x);
        }
      }
    
    @Override
    public boolean _ln_isSwappedField(int index) {
        try {
            switch (index) {
                case 0: {
                    // The list is not swapped, so it is held in the field itself.
                    return false;
                    }
            }
            throw new IllegalStateException("wrong index: " + index);
        } 
        catch (IllegalStateException x) {
          throw wrapException(x);
        }
      }
    

    private Object getFieldValue(int fieldIndex, Transaction txn) {
        // An offset of 0 means this class's fields start at index 0 in the change manager.
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex + 0, txn);
    }

    private void setFieldValue(Object value, int fieldIndex, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex + 0, value, txn);
    }

    
    
    private Object readSwapField(int swapFieldIndex, Transaction txn) {
        // Swap slots are offset by the superclass field count.
        return txn.readSwapData(this, swapFieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int swapFieldIndex, Transaction txn) {
        txn.writeSwapData(this, swapFieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Persistence constructors for rebuilding from a log or snapshot; unlike the others they do
     * not create the list.
     */
    public SelectTimeLevelPeriodConfiguration(LogConstructorElement e) {
        super(e);
    }
    
    public SelectTimeLevelPeriodConfiguration(InstanceConstructorElement e) {
        super(e);
    }
    
    
    /**
     * Returns the exception unchanged.
     */
    private static IllegalStateException wrapException(IllegalStateException x) {return x;}

}
