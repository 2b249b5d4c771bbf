package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.util.Map;

/**
 * Dimension containing all available data levels.
 */
public interface DataLevelDimension {
    
    /**
     * Get the data level list in the database, if necessary create one first.
     * 
     * @return A map mapping all available time levels to their names.
     */
    public Map<String, String> getOrCreateDataLevelDimension() throws DBExportException;

    /**
     * Updates a dataLevel in the database with the given time level.
     * 
     * @param dataLevels The data levels currently contained in the database.
     * @param uid The uid of the data level in the database.
     * @param timeLevel The updated time level
     */
     public void updateDataLevel(Map<String, String> dataLevels, String uid, TimeLevel timeLevel) throws DBExportException;

    /**
     * Insert the given time level to the database.
     * 
     * @param timeLevel The time level which should be inserted to the database.
     */
     public void insertDataLevel(TimeLevel timeLevel) throws DBExportException;
     
     /**
      * Deletes the data levels that are contained in the map which was given in the last
      * getOrCreateDataLevelDimension(..) call but not in the given map. The data levels
      * are also deleted in <b>lnDataDimension</b>.
      * 
      * @param dataLevels The data level list actually contained in the database.
      * @throws DBExportException
      */
      public void deleteRemainingTimeLevel(Map<String, String> dataLevels) throws DBExportException;

}
