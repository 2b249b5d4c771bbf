/*
 * Registers the plain SummaExcelParser (drillDown false), always asks for configuration, and
 * supplies an SEPTabbedConfigPanel as the configuration panel.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

public class SummaExcelParserBuilder extends AbstractParserBuilder {


    public SummaExcelParserBuilder() {
    }


    @Override
    public SuSaParser createSuSaParser() {
        // Each call returns a new parser with no context set.
        return new SummaExcelParser();
    }


    @Override
    public boolean needsConfiguration() {
        return true;
    }
    
    @Override
    public ParserConfigPanel createParserConfigPanel(DetailPanelContext detailPanelContext) {
        return new SEPTabbedConfigPanel(detailPanelContext);
    }


}
