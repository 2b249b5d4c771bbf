package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;

/**
 * Dimension containing all available rate informations.
 */
public interface RateDimension {

    /**
     * Create all rates.
     */
    public void createRateDimension() throws DBExportException;
    
}
