package com.calnolio.summa.database.model.biintegration.caching;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.database.model.biintegration.caching.structure.UpdateToken;

/**
 * Interface for a cache of OLAP data.
 */
public interface OLAPCache {

    /**
     * Called whenever a model change requires the cache to be updated.
     * Note that cache should decide for itself which events it reacts to, e.g. storing the notification keys
     * it cares for and ignoring the rest.
     */
    void modelChanged(ModelEvent event);

    /**
     * Returns the update token of the cache.
     * @return update token of the cache
     */
    UpdateToken getUpdateToken();

    /**
     * Method to clear the session of the OLAP Cache.
     */
    void clearSession();
}
