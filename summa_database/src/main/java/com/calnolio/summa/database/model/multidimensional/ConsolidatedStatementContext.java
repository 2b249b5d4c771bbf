/*
 * Exposes the consolidation group, time level and month range that a consolidated statement is
 * evaluated for.
 */
package com.calnolio.summa.database.model.multidimensional;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;

public interface ConsolidatedStatementContext {

    PersistentGroup getPersistentGroup();

    TimeLevel getTimeLevel();

    MonthRange getMonthRange();
}
