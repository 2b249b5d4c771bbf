/*
 * Base of action responses. createHttpResponse builds a 200 OK plain-text UTF-8 response that
 * closes the connection and adds Kerberos headers when support is present. In zip mode it also
 * marks gzip encoding, then takes the body from the subclass.
 */
package com.calnolio.summa.servlet.web.action;

import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.shared.HTTPMessageContentHandler;
import com.calnolio.lisa.web.shared.HTTPResponse;

public abstract class ActionResponse {
    private final HTTPKerberosSupport kerberosSupport;
    private final boolean zipMode;

    protected ActionResponse(HTTPKerberosSupport kerberosSupport, boolean zipMode) {
        this.kerberosSupport = kerberosSupport;
        this.zipMode = zipMode;
    }

    public HTTPResponse createHttpResponse() {
        HTTPResponse httpResponse = new HTTPResponse("200 OK");
        httpResponse.setKeepAliveConnection(false);
        httpResponse.setContentType("text/plain" +
                ";" + "charset=UTF-8".toLowerCase());
        if (kerberosSupport != null) {
            kerberosSupport.updateHeader(httpResponse.getHTTPHeader());
        }
        // Once gzip is declared here, subclasses must return compressed content from
        // getContentHandler whenever isZipMode is true.
        if (zipMode) {
            httpResponse.setContentEncoding("gzip");
        }
        httpResponse.setContentHandler(getContentHandler());
        return httpResponse;
    }

    protected boolean isZipMode() {
        return zipMode;
    }

    protected abstract HTTPMessageContentHandler getContentHandler();
}
