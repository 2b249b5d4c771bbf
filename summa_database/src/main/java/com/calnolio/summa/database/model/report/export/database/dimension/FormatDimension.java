package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;

/**
 * Dimension containing all available format informations.
 */
public interface FormatDimension {
    
    /**
     * Create all formats.
     */
    public void createFormatDimension() throws DBExportException;
    
}
