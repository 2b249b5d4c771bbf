package com.calnolio.summa.database.model.businessevent;

import com.calnolio.summa.database.model.datalevel.ValuationLevel;

/**
 * A business event whose values are based on those of one valuation level.
 */
public interface BaseValuationLevelHolder {

	ValuationLevel getBaseValuationLevel();
}
