package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;

/**
 * Dimension containing informations about all available languages
 */
public interface LanguageDimension {
    
    /**
     * Create a language dimension.
     */
    public void createLanguageDimension() throws DBExportException;

}
