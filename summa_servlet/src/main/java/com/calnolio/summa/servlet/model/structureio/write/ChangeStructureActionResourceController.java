/*
 * Registers the change-structure action with the action framework. It names the query parameters
 * every request must carry and reports an example URL pattern. It also wraps each incoming access
 * request in a ChangeStructureActionRequest.
 */
package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionResourceControllerDelegate;

/**
 * Controls the resources that refer to the ChangeStructureActionService.
 * @see ChangeStructureActionService
 */
public class ChangeStructureActionResourceController extends ActionResourceControllerDelegate {

    private static final String[] requiredParameters = {
            "database",
            "action"
    };

    private static final String urlPatternString = "http://server:port/action/action=writeElement&database=databasename";

    /** Version string */
    public static final String CURRENT_VERSION = "1";

    @Override
    public String[] getRequiredParameters() {
        // A copy is returned so that callers cannot alter the shared static array.
        return requiredParameters.clone();
    }

    @Override
    public String getURLPatternString() {
        return urlPatternString;
    }

    @Override
    protected ActionRequest doGetActionRequest(ActionAccessRequest actionAccessRequest, boolean useZippedResponse) {
        // The zipped-response flag is passed through unchanged.
        return new ChangeStructureActionRequest(actionAccessRequest, useZippedResponse);
    }
}
