package com.calnolio.summa.database.model.businessevent;

/**
 * Marks business events that are killed together with their journal instead of keeping it alive.
 */
public interface AutoKillBusinessEvent {
}
