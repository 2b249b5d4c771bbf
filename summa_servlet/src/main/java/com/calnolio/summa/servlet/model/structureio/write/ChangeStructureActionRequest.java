package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionService;

/**
 * Handles an incoming request to the ChangeStructureActionService.
 * @see ChangeStructureActionService
 */
public class ChangeStructureActionRequest extends ActionRequest {
    private final ActionAccessRequest actionAccessRequest;

    /**
     * Creates an incoming request to the ChangeStructureActionService.
     * @param actionAccessRequest The access request.
     * @param useZippedResponse True if the resulting output should be zipped.
     */
    public ChangeStructureActionRequest(ActionAccessRequest actionAccessRequest, boolean useZippedResponse) {
        // actionAccessRequest must be non-null, because its Kerberos support is read here before
        // the field is set.
        super(actionAccessRequest.getKerberosSupport(), useZippedResponse);
        this.actionAccessRequest = actionAccessRequest;
    }

    @Override
    public ActionService getActionService() {
        // Every call creates a new ChangeStructureActionService, so no service instance is reused
        // between calls.
        return new ChangeStructureActionService();
    }

    public ActionAccessRequest getActionAccessRequest() {
        return actionAccessRequest;
    }
}
