/*
 * Model-key authentication filter registered by the app info REST API; the access name it reports
 * matches the licensable standard apps resource method.
 */
package com.calnolio.summa.servlet.rest;

import com.calnolio.sarah.servlet.rest.filter.modelkey.ModelKeyAuthenticationFilter;

import javax.annotation.Priority;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(1042)
public class AppAuthenticationFilter extends ModelKeyAuthenticationFilter {

    @Override
    protected String getDatabaseAccessName() {
        return "getLicensableStandardApps";
    }
}
