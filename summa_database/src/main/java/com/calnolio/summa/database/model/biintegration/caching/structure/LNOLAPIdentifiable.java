/*
 * Exposes an object's numeric ID and description; LNOLAPDatabase implements it.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

public interface LNOLAPIdentifiable {

	long getObjectID();
	
	String getDescription();
	
}
