package com.calnolio.identifiable.database.model;

/**
 * An object kept in an index of the model that must leave it once the objects it stands for
 * are gone.
 */
public interface Indexable {

	/** Whether the objects this one stands for were removed from the model. */
	boolean isDeleted(AbstractModelRoot root);
}
