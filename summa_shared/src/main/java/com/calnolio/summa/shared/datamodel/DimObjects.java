/*
 * Holds a dimensional filter: at most one DimObject per dimension, a flag marking a conflicting
 * combination, and the actual and planning time-level periods. Callers fill it with add or
 * replace, then query it by dimension or list the dimensions still missing. The dimension map is
 * transient and written by custom serialization, which stores stripped copies of identifiable-view
 * nodes. The period array goes through default serialization.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.SummaKeys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ln.base_util.HessianCompression;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * common format of a dimensional combination filter
 */
public class DimObjects implements Serializable {

    /**
     * Returns null when the dimension has no object. Otherwise the stored object must be an
     * IdentifiableViewDimNode, or the cast fails. The result is its identifiable view, cast to the
     * caller's T without a check.
     */
    public static <T extends IdentifiableViewDimNode> T getDimObject(DimObjects dimObjects, SummaKeys.Constants.Dimension key) {
        @Nullable IdentifiableViewDimNode dimObject = (IdentifiableViewDimNode) dimObjects.getObject(key);

        if(dimObject == null){
            return null;
        }

        return (T) dimObject.getIdentifiableView();
    }

    /**
     * This field is rebuilt in readObject, because deserialization does not run this initializer
     * and the field would otherwise be null.
     */
    transient private Map<SummaKeys.Constants.Dimension, DimObject> objectsByDimension = new HashMap<SummaKeys.Constants.Dimension, DimObject>();
    private boolean illegalCombination = false;
    /**
     * Index 0 holds the actual period and index 1 the planning period; both start as null, so the
     * OID getters return -1 until periods are set.
     */
    private TimeLevelPeriodWrapper[] timeLevelPeriods = new TimeLevelPeriodWrapper[2];  //[0] = actual

    /**
     * @param key
     * @return Dimension Object for key
     */
    @SuppressWarnings("unchecked")
    public <T extends DimObject> T getObject(SummaKeys.Constants.Dimension key) {
        // The cast is unchecked, so a wrong T only fails later with a ClassCastException at the
        // caller's assignment.
        return (T) objectsByDimension.get(key);
    }

    /**
     * true, if dim object for dimension present
     *
     * @param key
     * @return
     */
    public boolean contains(SummaKeys.Constants.Dimension key) {
        return objectsByDimension.containsKey(key);
    }

    /**
     * @return whether this dimOjcts was ill-formed
     * @see #add
     */
    public boolean isIllegalCombination() {
        return illegalCombination;
    }

    public void setActualAndPlanningPart(TimeLevelPeriodWrapper[] periodAbstract) {
        // The given array replaces the current one. It needs at least two slots, or the OID
        // getters throw ArrayIndexOutOfBoundsException.
        this.timeLevelPeriods = periodAbstract;
    }

    /**
     * @return dimensions for which no dim object mapping exists
     */
    public SummaKeys.Constants.Dimension[] getMissingDimensions() {
        SummaKeys.Constants.Dimension[] allDims = SummaKeys.Constants.Dimension.values();
        // Keys are enum constants, so the size is the number of unmapped dimensions. For example,
        // with 5 dimensions and 3 mapped, the array has 2 slots, and the loop stops as soon as
        // both are filled.
        SummaKeys.Constants.Dimension[] retVal = new SummaKeys.Constants.Dimension[allDims.length - objectsByDimension.size()];
        for (int i = 0, ilen = allDims.length, returnIdx = 0; i < ilen && returnIdx < retVal.length; i++) {
            if (!contains(allDims[i])) {
                retVal[returnIdx] = allDims[i];
                returnIdx++;
            }
        }
        return retVal;
    }

    /**
     * @return the OID of the planning time level, or -1 if none is set
     */
    public long getPlanningTimeLevelOID() {
        return timeLevelPeriods[1] != null ? timeLevelPeriods[1].getTimeLevelOID() : -1;
    }

    public long getActualTimeLevelOID() {
        return timeLevelPeriods[0] != null ? timeLevelPeriods[0].getTimeLevelOID() : -1;
    }

    /**
     * This gives the same answer as checking getMissingDimensions for a non-zero length, but
     * without building the array.
     */
    public boolean isAnyDimensionMissing() {
        for (SummaKeys.Constants.Dimension dimension : SummaKeys.Constants.Dimension.values()) {
            if (!contains(dimension))
                return true;
        }
        return false;
    }

    /**
     * adds a dimension object to the data properties
     * if a different dimension object for the dimension already exists
     * -> illegalCombination; the new object replaces the previous one
     * <p/>
     * Only one restriction per dimension!
     */
    public void add(DimObject dimObject) {
        // A null object or an object with a null dimension is ignored silently; neither changes
        // the map or the flag.
        if (dimObject == null) {
            return;
        }
        SummaKeys.Constants.Dimension key = dimObject.getDimension();
        if (key == null) {
            return;
        }
        //if a different object exists, mark as illegal
        DimObject existing = objectsByDimension.get(key);
        // Adding an equal object again does not set the flag. A different one sets it, and it is
        // still stored below, replacing the old one. Nothing here clears the flag once it is set.
        if (existing != null && !Util.equals(existing, dimObject)) {
            illegalCombination = true;
        }
        objectsByDimension.put(key, dimObject);
    }

    public void markIllegal() {
        illegalCombination = true;
    }

    /**
     * Unlike add, this never sets the illegal flag; it returns the object previously mapped to
     * that dimension, or null.
     */
    public DimObject replace(DimObject dimObject) {
        return objectsByDimension.put(dimObject.getDimension(), dimObject);
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        // The write order is the default fields, then the entry count, then key and value pairs.
        // readObject must read them back in exactly this order.
        stream.defaultWriteObject();
        HessianCompression.writeInt(stream, objectsByDimension.size());
        for (Map.Entry<SummaKeys.Constants.Dimension, DimObject> entry : objectsByDimension.entrySet()) {
            stream.writeObject(entry.getKey());
            //write stripped copies of identifiable view nodes
            if(entry.getValue() instanceof IdentifiableViewDimNode){
                // Identifiable-view nodes are written through strip, so the reader receives the
                // stripped copy rather than the live node.
                stream.writeObject(((IdentifiableViewDimNode)entry.getValue()).strip());
            }else{
                stream.writeObject(entry.getValue());
            }
        }
    }


    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        int len = HessianCompression.readNextInt(stream);
        // A new map is created here because the transient field is not restored by
        // defaultReadObject.
        objectsByDimension = new HashMap<SummaKeys.Constants.Dimension, DimObject>();
        for (int i = 0; i < len; i++) {
            SummaKeys.Constants.Dimension key = (SummaKeys.Constants.Dimension) stream.readObject();
            DimObject value = (DimObject) stream.readObject();

            objectsByDimension.put(key, value);
        }
    }

    /**
     * Pairs a time-level OID with a period, for use in the two slots of the period array.
     */
    public static class TimeLevelPeriodWrapper implements Serializable {
        private final long timeLevelOID;
        private final Period period;

        public TimeLevelPeriodWrapper(long timeLevelOID, Period period) {
            this.timeLevelOID = timeLevelOID;
            this.period = period;
        }

        public long getTimeLevelOID() {
            return timeLevelOID;
        }

        public Period getPeriod() {
            return period;
        }
    }
}
