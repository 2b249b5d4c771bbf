/*
 * Two access settings, public or private, carried in the access field of WebReport.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

public enum AccessType {
    public_access,
    private_access
}
