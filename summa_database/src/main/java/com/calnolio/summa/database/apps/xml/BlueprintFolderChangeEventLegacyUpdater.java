/*
 * Rewrites legacy change events during their update: an event of category 150 whose owner object
 * resolves to a BlueprintFolder is replaced by a copy with category 24. Every other event, and any
 * event whose owner cannot be found, is returned unchanged.
 */
package com.calnolio.summa.database.apps.xml;

import com.calnolio.changeevent.server.PersistentChangeEvent;
import com.calnolio.changeevent.server.legacy.ChangeEventLegacyUpdater;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.apps.BlueprintFolder;

import org.jetbrains.annotations.NotNull;

public class BlueprintFolderChangeEventLegacyUpdater implements ChangeEventLegacyUpdater {

    @NotNull
    @Override
    public PersistentChangeEvent handlePersistentChangeEvent(@NotNull PersistentChangeEvent event) {
        // Legacy events of category 150 on blueprint folders are mapped to category 24
        if (event.getCategoryID() == 150) {
            long affectedObjectId = event.getOwnerOID();
            try {
                // The owner OID is resolved through the current IdentifiableManager. If no
                // identifiable exists for it, the exception is swallowed and control falls through
                // to return the original event.
                if (IdentifiableManager.current().getIdentifiable(affectedObjectId) instanceof BlueprintFolder) {
                    // The copy keeps every field of the original except the category, which
                    // becomes 24, and the last constructor argument, which is passed as false.
                    return new PersistentChangeEvent(
                        event.getChangeEventID(),
                        event.getOwnerOID(),
                        event.getTimestamp(),
                        event.getUserOID(),
                        (short) 24,
                        event.getContextOID(),
                        event.getActionID(),
                        event.getParameters(),
                        false
                    );
                }
            } catch (IdentifiableNotFoundException e) {
                // ignore
            }
        }
        return event;
    }
}
