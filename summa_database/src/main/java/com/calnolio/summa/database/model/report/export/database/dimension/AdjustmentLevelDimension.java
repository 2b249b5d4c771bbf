package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;

import java.util.Map;

/**
 * Dimension containing all available adjustment level.
 */
public interface AdjustmentLevelDimension {
    
    /**
     * Get the adjustment level list in the database, if necessary create one first.
     * 
     * @return A map mapping all available valuation levels to their names.
     */
    public Map<String, String> getOrCreateAdjustmentLevelDimension() throws DBExportException;

    /**
     * Updates an adjustment level in the database with the given valuation level.
     * 
     * @param adjustmentLevels The adjustment levels currently contained in the database.
     * @param uid The uid of the adjustment level in the database.
     * @param valuationLevel The updated valuation level
     */
     public void updateAdjustmentLevel(Map<String, String> adjustmentLevels, String uid, ValuationLevel valuationLevel) throws DBExportException;

    /**
     * Insert the given adjustment level to the database.
     * 
     * @param valuationLevel The valuation level which should be inserted to the database.
     */
     public void insertAdjustmentLevel(ValuationLevel valuationLevel) throws DBExportException;
     
     /**
      * Deletes the adjustment levels that are contained in the map which was given in the last
      * getOrCreateAdjustmentLevelDimension(..) call but not in the given map. The adjustment
      * levels are also deleted in <b>lnDataDimension</b>.
      * 
      * @param adjustmentLevels The adjustment level list actually contained in the database.
      * @throws DBExportException
      */
      public void deleteRemainingAdjustmentLevel(Map<String, String> adjustmentLevels) throws DBExportException;

}
