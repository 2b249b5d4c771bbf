/*
 * Client-side entry for script-based imports: creates an LNScriptParser and, since it reports that
 * configuration is needed, an LNScriptParserConfigPanel for the given detail panel context.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

/**
 * Parser builder for script-based imports, client part
 */
public class LNScriptParserBuilder extends AbstractParserBuilder {

    public SuSaParser createSuSaParser() {
        return new LNScriptParser();
    }

    /**
     * Always true, matching createParserConfigPanel, which always returns a panel.
     */
    public boolean needsConfiguration() {
        return true;
    }

    public ParserConfigPanel createParserConfigPanel(DetailPanelContext context) {
        return new LNScriptParserConfigPanel(context);
    }

}
