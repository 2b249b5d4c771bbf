package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;

/**
 * Interface for elements that can be part of TimeLevelFolder structure: either
 * TimeLevelFolder or TimeLevel
 *
 */
public interface TimeLevelElement extends FolderElement, Attributable, RQLTimeLevelElement {

	/**
	 * Written to and read from the "type" attribute of folder child XML elements. Existing values
	 * must stay stable.
	 */
	public static final byte PLANNING_TIME_LEVEL = 1;
	public static final byte ACTUAL_TIME_LEVEL = 2;
	
}
