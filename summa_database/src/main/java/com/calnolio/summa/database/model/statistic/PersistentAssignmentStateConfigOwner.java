/*
 * Declares a persistent owner that is identifiable, acts as a notification key and panel data
 * provider, and exposes its statistic model assignment state configuration.
 */
package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.server.model.PanelDataProvider;

import ln.imdb.Persistent;

/**
 * PersistentAssignmentStateController casts owners looked up by OID to this type, and collects
 * every workspace implementing it when all owners are checked.
 */
@Persistent
public interface PersistentAssignmentStateConfigOwner
    extends Identifiable, PersistentNotificationKey, PanelDataProvider
{
    /**
     * @return configuration for the statistic model state
     */
    PersistentAssignmentStateConfig getPersistentAssignmentStateConfig();
}
