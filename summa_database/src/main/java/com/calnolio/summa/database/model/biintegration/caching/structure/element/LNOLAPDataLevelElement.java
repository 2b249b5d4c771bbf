/*
 * Represents a time level as a childless OLAP element. The icon is fixed, while the row format and
 * type are derived on each call by reloading the level through the current IdentifiableManager and
 * checking whether it is an actual or a planning level.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import ln.base_data.other.Symbol;

/**
 * An element representing a time level
 */
public class LNOLAPDataLevelElement extends LNOLAPNoChildrenIdentifiableElement {

	public LNOLAPDataLevelElement(LNOLAPHierarchy hierarchy, TimeLevel dataLevel,
			String displayString) {
		super(hierarchy, dataLevel.getObjectID(), displayString);
	}
	
	@Override
	public String getIconID() {
		return Integer.toString(Symbol.TIMELEVEL_16.getIconID());
	}

	@Override
	public String getRowFormatID() {
		TimeLevel level =
				(TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		// Actual levels are shown in bold black. Every other time level, planning or not, falls
		// back to blue without an error.
		if (level instanceof ActualTimeLevel) {
			return Integer.toString(Resources.FORMAT_CONTENT_BLACK_BOLD);
		}
		return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
	}

	@Override
	public String getType() {
		TimeLevel level =
				(TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
		// Unlike getRowFormatID, this throws for a time level that is neither actual nor planning.
		if (level instanceof ActualTimeLevel) {
			return "Actual";
		}
		if (level instanceof PlanningTimeLevel) {
			return "Plan";
		}
		throw new IllegalStateException("snh: unknown timelevel class");
	}
}
