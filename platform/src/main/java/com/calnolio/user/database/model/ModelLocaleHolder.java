package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * A model language a user can choose; its key names the attribute holding the names in it.
 */
public interface ModelLocaleHolder extends Identifiable {

	String getKey();
}
