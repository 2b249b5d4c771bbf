/*
 * Exposes a valuation level as a childless OLAP element, built from the level's object ID. Icon
 * and type are worked out on each call by looking the level up again through the current
 * IdentifiableManager and checking whether it is a ValuationLevelDelta or a ValuationLevelGroup.
 * The row format is always the blue content format, whatever the level.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;

import ln.base_data.other.Symbol;

/**
 * An element representing a valuation level
 */
public class LNOLAPAdjustmentLevelElement extends LNOLAPNoChildrenIdentifiableElement {

	/**
	 * Only the level's object ID is passed on; the level object itself is not held, so later calls
	 * reload it by that ID.
	 */
	public LNOLAPAdjustmentLevelElement(LNOLAPHierarchy hierarchy, ValuationLevel level,
			String displayString) {
		super(hierarchy, level.getObjectID(), displayString);
	}
	
	@Override
	public String getIconID() {
		ValuationLevel level =
				(ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		if (level instanceof ValuationLevelDelta) {
			return Integer.toString(Symbol.VALUATIONLEVEL_16.getIconID());
		}
		if (level instanceof ValuationLevelGroup) {
			return Integer.toString(Symbol.VALUATIONLEVELGROUP_16.getIconID());
		}
		// A ValuationLevel that is neither a delta nor a group ends in an IllegalStateException,
		// here and in getType alike.
		throw new IllegalStateException("snh: unknown valuationlevel class");
	}

	@Override
	public String getRowFormatID() {
		return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
	}

	@Override
	public String getType() {
		ValuationLevel level =
				(ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		if (level instanceof ValuationLevelDelta) {
			return "Delta";
		}
		if (level instanceof ValuationLevelGroup) {
			return "Group";
		}
		throw new IllegalStateException("snh: unknown valuationlevel class");
	}
}
