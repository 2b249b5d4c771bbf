/*
 * An action response built from the request's Kerberos support, with the zipped flag always false
 * and a null content handler.
 */
package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.lisa.web.shared.HTTPMessageContentHandler;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionResponse;

public class WriteActionResponse extends ActionResponse {

    public WriteActionResponse(ActionRequest actionRequest) {
        super(actionRequest.getHttpKerberosSupport(), false);

    }

    @Override
    protected HTTPMessageContentHandler getContentHandler() {
        return null;
    }
}
