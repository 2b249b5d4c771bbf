/*
 * Holds one closed business event offered for reopening: its name, number and OID, plus an
 * assigned flag that setAssigned can change. The static helper turns a list of these rows into the
 * OIDs of the assigned ones.
 */
package com.calnolio.summa.shared.container.businessevent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReopenClosedBusinessEventsContainer implements Serializable {

    private String businessEventName;

    private int businessEventNumber;

    private long businessEventOID;

    private boolean assigned;

    /**
     * Keeps list order and duplicates; an empty list gives an empty result, and a null list or a
     * null element throws NullPointerException.
     */
    public static List<Long> getMarkedClosedBusinessEventOIDs(List<ReopenClosedBusinessEventsContainer> containers) {
        List<Long> result = new ArrayList<>();
        for (ReopenClosedBusinessEventsContainer container : containers) {
            if (container.isAssigned()) {
                result.add(container.getBusinessEventOID());
            }
        }

        return result;
    }

    public ReopenClosedBusinessEventsContainer(String name, int businessEventNumber, long businessEventOID, boolean assigned) {
        this.businessEventName = name;
        this.businessEventNumber = businessEventNumber;
        this.businessEventOID = businessEventOID;
        this.assigned = assigned;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public String getBusinessEventName() {
        return this.businessEventName;
    }

    public int getBusinessEventNumber() {
        return this.businessEventNumber;
    }

    public long getBusinessEventOID() {
        return this.businessEventOID;
    }

}
