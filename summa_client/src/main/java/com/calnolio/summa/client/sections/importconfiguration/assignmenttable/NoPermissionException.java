/*
 * Checked exception that carries only a text message and no cause.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

public class NoPermissionException extends Exception {

    public NoPermissionException(final String message) {

        super(message);
    }
}
