/*
 * View config validator that accepts every value unchanged and, when persisting, replaces a
 * PreferencesViewConfig with its serialized bytes; other values pass through as they are.
 */
package com.calnolio.summa.client.program.preferences;

import com.calnolio.lisa.application.viewconfig.ViewConfigValidator;

public class PreferencesViewConfigValidator implements ViewConfigValidator {

    @Override
    public Object validate(String propertyName, Object propertyValue) {
        return propertyValue;
    }

    @Override
    public Object transformToPersistent(String propertyName, Object propertyValue) {
        if (propertyValue instanceof PreferencesViewConfig) {
            return ((PreferencesViewConfig) propertyValue).serialize();
        }
        return propertyValue;
    }
}
