/*
 * Concrete builder with nothing to configure whose parser factory always returns null, so no
 * parser is created.
 */
package com.calnolio.summa.parser;

import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;

/**
 * SuSa-Import für veraltete bzw. entfernte Paketanbindungen
 */
public class OutdatedParserBuilder extends NoConfigParserBuilder {

    @Override
    public final SuSaParser createSuSaParser() {
        return null;
    }

}
