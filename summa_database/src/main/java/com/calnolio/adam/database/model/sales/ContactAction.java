package com.calnolio.adam.database.model.sales;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * Marker interface for identifiable actions around contacts.
 */
public interface ContactAction extends Identifiable {
}
