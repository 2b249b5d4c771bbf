package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.shared.numberedelement.CategoryMember;

/**
 * Represents the root element of version tree
 *
 * @param <C>
 *          The category enum
 */
public interface NumberedElementRoot<C extends CategoryMember> extends NumberedElement<C> {

	/**
	 * @return the current (latest) revision
	 */
	Revision<C> getCurrentRevision();

}
