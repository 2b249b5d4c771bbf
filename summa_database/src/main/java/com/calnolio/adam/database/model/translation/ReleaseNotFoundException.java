/*
 * Checked exception for a missing release, constructible only within this package.
 */
package com.calnolio.adam.database.model.translation;

public class ReleaseNotFoundException extends Exception {

    ReleaseNotFoundException(String msg) {
        super(msg);
    }

}
