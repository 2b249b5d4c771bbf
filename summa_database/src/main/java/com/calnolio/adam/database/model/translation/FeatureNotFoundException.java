/*
 * Checked exception for a feature that cannot be found, with a message built from either its
 * numeric identifier or its name.
 */
package com.calnolio.adam.database.model.translation;

public class FeatureNotFoundException extends Exception {


    public FeatureNotFoundException(long domainID) {
        super("A feature with the number " + domainID + " could not be found.");
    }

    public FeatureNotFoundException(String name) {
        super("The feature " + name + " could not be found.");
    }

}
