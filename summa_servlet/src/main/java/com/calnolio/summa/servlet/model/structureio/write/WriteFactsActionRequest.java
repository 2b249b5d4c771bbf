package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionService;

/**
 * Handles an incoming request to the WriteFactsActionService.
 * @see  WriteFactsActionService
 */
public class WriteFactsActionRequest extends ActionRequest {
    private final ActionAccessRequest actionAccessRequest;

    /**
     * Creates an incoming request to the WriteFactsActionService.
     * @param actionAccessRequest The access request.
     * @param useZippedResponse True if the resulting output should be zipped.
     */
    public WriteFactsActionRequest(ActionAccessRequest actionAccessRequest, boolean useZippedResponse) {
        // actionAccessRequest must be non-null, since its Kerberos support is read before the
        // field is assigned.
        super(actionAccessRequest.getKerberosSupport(), useZippedResponse);
        this.actionAccessRequest = actionAccessRequest;
    }

    @Override
    public ActionService getActionService() {
        // A fresh WriteFactsActionService is created on each call rather than shared between
        // requests.
        return new WriteFactsActionService();
    }

    public ActionAccessRequest getActionAccessRequest() {
        return actionAccessRequest;
    }
}
