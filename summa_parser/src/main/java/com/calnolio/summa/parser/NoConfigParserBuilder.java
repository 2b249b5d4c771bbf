/*
 * Fixes the configuration side of ParserBuilder for subclasses: they always report that no
 * configuration is needed and supply no config panel. Both methods are final, so only parser
 * creation is left to implement.
 */
package com.calnolio.summa.parser;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;

/**
 * Eine Basisimplementierung für Paketanbindungen ohne Konfigurationsmöglichkeit
 */
public abstract class NoConfigParserBuilder extends AbstractParserBuilder {

    @Override
    public final boolean needsConfiguration() {
        return false;
    }

    @Override
    public final ParserConfigPanel createParserConfigPanel(DetailPanelContext context) {
        return null;
    }

}
