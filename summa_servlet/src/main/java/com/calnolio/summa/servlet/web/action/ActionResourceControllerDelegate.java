package com.calnolio.summa.servlet.web.action;

public abstract class ActionResourceControllerDelegate {

    public abstract String getURLPatternString();

    public abstract String[] getRequiredParameters();

    /**
     * Fills action request object by adequate data
     *
     * @param actionAccessRequest {@link ActionAccessRequest wrapper of http request}
     * @param zipMode             true if header contains Accept-Encoding with gzip
     */
    protected abstract ActionRequest doGetActionRequest(ActionAccessRequest actionAccessRequest, boolean zipMode);

    /**
     * Final, so every delegate uses the same gzip detection; subclasses supply only
     * doGetActionRequest.
     */
    public final ActionRequest getActionRequest(ActionAccessRequest actionAccessRequest) {
        String message = actionAccessRequest.getAcceptEncoding();
        // This is a plain substring test, so any Accept-Encoding mentioning "gzip" enables zip
        // mode. A missing header disables it.
        boolean zipMode = message != null && message.contains("gzip");
        return doGetActionRequest(actionAccessRequest, zipMode);
    }
}
