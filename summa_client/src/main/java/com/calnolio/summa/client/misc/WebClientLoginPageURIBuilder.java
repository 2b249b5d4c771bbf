/*
 * Builds the web client login address from the environment's host, the path "/login" and a "#"
 * fragment that carries the current execution context.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.program.ProgramEnvironment;

public class WebClientLoginPageURIBuilder {
    private static final String LOGIN_PATH = "/login";
    private static final String FRAGMENT_SEPARATOR = "#";

    public static String build() {
        return ProgramEnvironment.get().host
                + LOGIN_PATH
                + FRAGMENT_SEPARATOR
                + ProgramEnvironment.get().executionContext;
    }

}
