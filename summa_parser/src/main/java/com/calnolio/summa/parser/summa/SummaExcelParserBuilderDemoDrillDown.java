/*
 * Same as SummaExcelParserBuilder, except that the parser it creates has drillDown set to true,
 * which only affects source type 2 in doParse.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

public class SummaExcelParserBuilderDemoDrillDown extends AbstractParserBuilder {

    public SuSaParser createSuSaParser() {
        return new SummaExcelParser(true);
    }

    public boolean needsConfiguration() {
        return true;
    }

    public ParserConfigPanel createParserConfigPanel(DetailPanelContext detailPanelContext) {
        return new SEPTabbedConfigPanel(detailPanelContext);
    }

}
