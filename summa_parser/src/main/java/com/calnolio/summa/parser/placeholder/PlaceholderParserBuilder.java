/*
 * Parser builder that needs no configuration and never creates a parser: createSuSaParser always
 * returns null to its caller.
 */
package com.calnolio.summa.parser.placeholder;

import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.NoConfigParserBuilder;

/**
 * Platzhalter-Builder, der keinen Parser erzeugt.
 */
public class PlaceholderParserBuilder extends NoConfigParserBuilder {

    /**
     * {@inheritDoc}
     */
    public SuSaParser createSuSaParser() {
        return null;
    }

}
