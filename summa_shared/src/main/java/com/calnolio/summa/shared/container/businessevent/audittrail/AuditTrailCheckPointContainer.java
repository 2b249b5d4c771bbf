/*
 * Describes one audit trail checkpoint: an editable name and comment, fixed creation info and ID,
 * and a map of entries keyed by Long. The four-argument constructor starts with an empty mutable
 * HashMap, while the five-argument one keeps the caller's map. In both cases getEntries hands out
 * that same map, so entries are added or removed by changing it directly.
 */
package com.calnolio.summa.shared.container.businessevent.audittrail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.Name;

public class AuditTrailCheckPointContainer implements Serializable {

    private final Map<Long, AuditTrailCheckPointEntryContainer> entries;

    private final AuditTrailCheckPointInfoContainer creationInfo;

    private final String checkPointID;

    private Name checkPointName;

    private String comment;

    public AuditTrailCheckPointContainer(final Name checkPointName, final String comment,
                                         final AuditTrailCheckPointInfoContainer creationInfo,
                                         final String checkPointID) {
        this(checkPointName, comment, creationInfo, new HashMap<>(), checkPointID);
    }

    public AuditTrailCheckPointContainer(final Name checkPointName, final String comment,
                                         final AuditTrailCheckPointInfoContainer creationInfo,
                                         final Map<Long, AuditTrailCheckPointEntryContainer> entries,
                                         final String checkPointID) {

        this.checkPointName = checkPointName;
        this.comment = comment;
        // Stored without copying, so the caller and this container share the map.
        this.entries = entries;
        this.creationInfo = creationInfo;
        this.checkPointID = checkPointID;
    }

    public Name getCheckPointName() {
        return this.checkPointName;
    }

    public String getComment() {
        return this.comment;
    }

    public Map<Long, AuditTrailCheckPointEntryContainer> getEntries() {
        return this.entries;
    }

    public AuditTrailCheckPointInfoContainer getCreationInfo() {
        return this.creationInfo;
    }

    public String getCheckPointID() {
        return this.checkPointID;
    }

    public void setCheckPointName(final Name checkPointName) {
        this.checkPointName = checkPointName;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * Shows the checkpoint by its name; a null name makes this throw NullPointerException.
     */
    @Override
    public String toString() {
        return this.checkPointName.stringValue();
    }
}
