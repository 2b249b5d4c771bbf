package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.List;
import java.util.Map;

/**
 * Dimension containing all available periods.
 */
public interface PeriodDimension<T, V> {

    /**
     * Get, if necessary create, the period dimension.
     * 
     * @return A map mapping the period numbers to their UIDs.
     */
    public Map<T, V> getOrCreatePeriodDimension() throws DBExportException;
    
    /**
     * Handles the given periods.
     * 
     * @param periods All periods to be handled.
     */
    public void handlePeriods(Map<T, V> periods) throws DBExportException;
    
    /**
     * Deletes the periods that are contained in the map which was given in the last
     * getOrCreatePeriodDimension(..) call but not in the given map. The periods
     * are also deleted in the <b>PeriodDimensionPeriod</b> table.
     * 
     * @param periods The period list actually contained in the database
     */
    public void deleteRemainingPeriods(Map<T, V> periods) throws DBExportException;
    
    /**
     * Returns a sorted list of all periods within a given time level.
     * 
     * @param timeLevel The time level of the periods analysis
     * @return A sorted period list
     */
    public List<Period> getPeriodList(TimeLevel timeLevel);
    
}
