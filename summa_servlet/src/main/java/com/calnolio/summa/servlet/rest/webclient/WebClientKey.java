/*
 * Immutable key made of a workspace oid and a web report oid, suitable for hash-based collections
 * because equality and hash both use exactly these two values.
 */
package com.calnolio.summa.servlet.rest.webclient;

import java.util.Objects;

public class WebClientKey {

    private final long workspaceOid, webReportOid;
    
    public WebClientKey(long workspaceOid, long webReportOid) {
        this.workspaceOid = workspaceOid;
        this.webReportOid = webReportOid;
    }
    
    public long getWorkspaceOid() {
        return workspaceOid;
    }
    public long getWebReportOid() {
        return webReportOid;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain WebClientKey.
        if (o == null || getClass() != o.getClass()) return false;
        WebClientKey that = (WebClientKey) o;
        return workspaceOid == that.workspaceOid &&
               webReportOid == that.webReportOid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(workspaceOid, webReportOid);
    }
}
