/*
 * Base for dimension classes: it holds the export config and builder they share, and the protected
 * constructor means only subclasses set them.
 */
package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.summa.database.model.report.export.database.AbstractDBExportBuilder;
import com.calnolio.summa.database.model.report.export.database.AbstractDBExportConfig;

/**
 * Holds the references to the config and builder.
 */
public class Dimension {

    protected AbstractDBExportConfig config;
    protected AbstractDBExportBuilder builder;
    
    protected Dimension(AbstractDBExportConfig config, AbstractDBExportBuilder builder) {
        this.config = config;
        this.builder = builder;
    }

}
