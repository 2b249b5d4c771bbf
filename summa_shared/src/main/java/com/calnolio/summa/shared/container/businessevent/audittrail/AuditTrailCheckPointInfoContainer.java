/*
 * Records who created an audit trail item and when: the user's name, the user's OID and a long
 * time stamp, all fixed at construction.
 */
package com.calnolio.summa.shared.container.businessevent.audittrail;

import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;

import java.io.Serializable;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class AuditTrailCheckPointInfoContainer implements Serializable {

    private final long timeStamp;

    private final NameData userName;

    private final long userOID;

    public AuditTrailCheckPointInfoContainer(@NotNull final NameData userName, final long userOID,
                                             final long timeStamp) {
        this.timeStamp = timeStamp;
        this.userName = userName;
        this.userOID = userOID;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    @NotNull
    public NameData getUserName() {
        return this.userName;
    }

    public long getUserOID() {
        return this.userOID;
    }

    /**
     * Builds a navigation URL to the user only for a positive OID, passing the name and OID with
     * the userSection_ prefix; an OID of 0 or below returns null.
     */
    public String getUserLink() {
        return this.userOID > 0
            ? new ObjectIDNavigationPoint("userSection_", this.userName, this.userOID).getInternalURL().toString()
            : null;
    }
}
