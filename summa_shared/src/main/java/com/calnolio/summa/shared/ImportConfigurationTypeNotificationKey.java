/*
 * Notification key whose identity is one import configuration type. Two keys are equal when they
 * hold the same type instance, and the hash code is the type's own, so the key can be used for
 * lookups in hash-based collections.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType;

public class ImportConfigurationTypeNotificationKey extends NotificationKey {
    
    // data fields
    private ImportConfigurationType importConfigurationType;

    
    // construction

    public ImportConfigurationTypeNotificationKey(ImportConfigurationType importConfigurationType) {
        // Must not be null, since hashCode calls hashCode on it directly.
        this.importConfigurationType = importConfigurationType;
    }

    
    // public methods
    
    @Override
    public boolean equals(Object other) {
        // check identity
        if (this == other) return true;

        // check type
        if (other instanceof ImportConfigurationTypeNotificationKey) {
            ImportConfigurationTypeNotificationKey key = (ImportConfigurationTypeNotificationKey) other;
            // Compared by reference (==), not equals, so keys match only when they hold the same
            // instance.
            return importConfigurationType == key.importConfigurationType;
        }

        // all alternatives exhausted
        return false;
    }

    @Override
    public int hashCode() {
        return importConfigurationType.hashCode();
    }

    
}
