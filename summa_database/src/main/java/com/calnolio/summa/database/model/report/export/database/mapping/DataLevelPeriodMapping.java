package com.calnolio.summa.database.model.report.export.database.mapping;

import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

/**
 * Mapping between a typical period of a time level and the period number in the fact table.
 */
public interface DataLevelPeriodMapping {
    
    /**
     * Adds the mapping for the given combination of time level and period.
     * 
     * @param timeLevel The time level
     * @param period The period
     */
    public void addMapping(TimeLevel timeLevel, Period period) throws DBExportException;
    
    /**
     * Inserts all available mappings to the database.
     */
    public void finalizeMapping() throws DBExportException;

}
