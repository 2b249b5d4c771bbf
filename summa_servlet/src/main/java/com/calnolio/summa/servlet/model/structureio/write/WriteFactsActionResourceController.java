/*
 * Registers the write-facts action. It lists the parameters each request needs, reports an example
 * URL pattern, and wraps each access request in a WriteFactsActionRequest, which is served by a
 * new WriteFactsActionService.
 */
package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionResourceControllerDelegate;

/**
 * Controls the resources that refer to the WriteFactsActionService.
 * @see WriteFactsActionService
 */
public class WriteFactsActionResourceController extends ActionResourceControllerDelegate {

    private static final String[] requiredParameters = {
            "database",
            "action"
    };

    private static final String urlPatternString = "http://server:port/action/action=writeFacts&database=databasename";

    @Override
    public String[] getRequiredParameters() {
        // Cloned so that no caller can modify the static list of required parameter names.
        return requiredParameters.clone();
    }

    @Override
    public String getURLPatternString() {
        return urlPatternString;
    }

    @Override
    protected ActionRequest doGetActionRequest(ActionAccessRequest actionAccessRequest, boolean useZippedResponse) {
        // Each call creates a new request and forwards the zip flag as given.
        return new WriteFactsActionRequest(actionAccessRequest, useZippedResponse);
    }
}
