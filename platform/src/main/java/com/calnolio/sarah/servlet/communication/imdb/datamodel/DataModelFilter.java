package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;

import java.util.List;

/**
 * Decides which elements of a generated tree are shown in a filtered copy of it.
 */
public interface DataModelFilter {

	boolean showTreeElement(Object element);

	List<? extends Identifiable> getIdentifiableChildren(Identifiable identifiable);

	/**
	 * Whether a hidden element is still shown when one of its children is shown.
	 */
	boolean showParentInCaseOfVisibleChild();
}
