/*
 * Pairs LNFWHJDBCParser with its configuration panel. needsConfiguration returns true, so a
 * configuration panel is part of setting up this parser.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

/**
 * The parser builder for the CalnoLio.Financial Warehouse ETL process parser.
 */
public class LNFWHJDBCParserBuilder extends AbstractParserBuilder {

    @Override
    public SuSaParser createSuSaParser() {
        // Returns a new parser on each call.
        return new LNFWHJDBCParser();
    }

    @Override
    public boolean needsConfiguration() {
        return true;
    }

    @Override
    public ParserConfigPanel createParserConfigPanel(DetailPanelContext context) {
        // The panel is built for the detail-panel context it is given.
        return new LNFWHJDBCParserConfigPanel(context);
    }
}
