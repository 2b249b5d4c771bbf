package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;

/**
 * Interface for classes that create an OLAP hierarchy
 * 
 * @param <T>
 *            the hierarchy
 */
public interface HierarchyCreator<T extends LNOLAPHierarchy> {

	/**
	 * Validates the element configurations. throws {@link IllegalUserActionException} if they are not valid.
	 * 
	 * @throws IllegalUserActionException
	 */
	void validateElementConfiguration();

	/**
	 * Creates the hierarchy for the elements.
	 * 
	 * @param hierarchy
	 * @throws LNOLAPException
	 */
	void createHierarchy(T hierarchy) throws LNOLAPException;
}
