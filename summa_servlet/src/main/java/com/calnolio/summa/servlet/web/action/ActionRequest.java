/*
 * Base of incoming action requests: it keeps the Kerberos support and whether the client accepts
 * gzip, and names the ActionService that executes the request.
 */
package com.calnolio.summa.servlet.web.action;

import com.calnolio.lisa.web.shared.HTTPKerberosSupport;

public abstract class ActionRequest {
    private final HTTPKerberosSupport kerberosSupport;
    private final boolean zipMode;

    protected ActionRequest(HTTPKerberosSupport kerberosSupport, boolean zipMode) {
        this.kerberosSupport = kerberosSupport;
        this.zipMode = zipMode;
    }

    public HTTPKerberosSupport getHttpKerberosSupport() {
        return kerberosSupport;
    }

    public abstract ActionService getActionService();

    public boolean isZipMode() {
        return zipMode;
    }
}
