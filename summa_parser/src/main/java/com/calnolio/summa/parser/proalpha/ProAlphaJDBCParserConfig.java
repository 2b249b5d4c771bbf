/*
 * Parser configuration for the ProAlpha JDBC import whose own task is to turn a company XML
 * element into a new ProAlphaJDBCParserCompanyConfig; the loaders then look companies up by name
 * through the base class.
 */
package com.calnolio.summa.parser.proalpha;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

/**
 * <code>ParserConfig</code> für den ProAlpha JDBC-Import.
 * Erzeugt die Firmenkonfigurationen.
 *
 */
public class ProAlphaJDBCParserConfig extends ParserConfig {

    ProAlphaJDBCParserConfig(SuSaParserAssignmentTableContext assignmentTableContext) {
        super(assignmentTableContext);
    }

    /**
     * {@inheritDoc}
     */
    protected ParserCompanyConfig createCompanyConfig(LNElement companyElement) {
        return new ProAlphaJDBCParserCompanyConfig(companyElement);
    }
}
