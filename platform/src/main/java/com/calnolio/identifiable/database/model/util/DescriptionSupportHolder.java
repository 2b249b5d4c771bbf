package com.calnolio.identifiable.database.model.util;

import com.calnolio.identifiable.database.model.Identifiable;

/**
 * An identifiable whose description is kept by a description support.
 */
public interface DescriptionSupportHolder extends Identifiable {

	DescriptionSupport getDescriptionSupport();
}
