/*
 * Immutable description of one entry recorded at an audit trail checkpoint: who created it and
 * when, the entry's name and link, and optionally the name and link of an accounting area. The
 * three-argument constructor sets both accounting area values to null, so callers of
 * getAccountingAreaName and getAccountingAreaLink must accept null.
 */
package com.calnolio.summa.shared.container.businessevent.audittrail;

import java.io.Serializable;

public class AuditTrailCheckPointEntryContainer implements Serializable {

    private final AuditTrailCheckPointInfoContainer createInfo;

    private final String entryName;

    private final String entryLink;

    private final String accountingAreaName;

    private final String accountingAreaLink;

    public AuditTrailCheckPointEntryContainer(final AuditTrailCheckPointInfoContainer createInfo,
                                              final String entryName, final String entryLink) {
        this(createInfo, entryName, entryLink, null, null);
    }

    public AuditTrailCheckPointEntryContainer(final AuditTrailCheckPointInfoContainer createInfo,
                                              final String entryName, final String entryLink,
                                              final String accountingAreaName,
                                              final String accountingAreaLink) {
        this.createInfo = createInfo;
        this.entryName = entryName;
        this.entryLink = entryLink;
        this.accountingAreaName = accountingAreaName;
        this.accountingAreaLink = accountingAreaLink;
    }

    public AuditTrailCheckPointInfoContainer getCreateInfo() {
        return this.createInfo;
    }

    public String getEntryName() {
        return this.entryName;
    }

    public String getEntryLink() {
        return this.entryLink;
    }

    public String getAccountingAreaName() {
        return this.accountingAreaName;
    }

    public String getAccountingAreaLink() {
        return this.accountingAreaLink;
    }
}
