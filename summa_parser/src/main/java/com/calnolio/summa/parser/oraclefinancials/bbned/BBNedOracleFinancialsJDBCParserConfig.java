/*
 * Parser configuration that makes every company entry a BBNed Oracle Financials company config.
 * The base class loads and looks up the entries from the assignment context.
 */
package com.calnolio.summa.parser.oraclefinancials.bbned;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

public class BBNedOracleFinancialsJDBCParserConfig extends ParserConfig {

    BBNedOracleFinancialsJDBCParserConfig(SuSaParserAssignmentTableContext parserContext) {
        super(parserContext);
    }

    /**
     * Called by the base class for each company element it reads.
     */
    protected ParserCompanyConfig createCompanyConfig(LNElement rootElement) {
        return new BBNedOracleFinancialsJDBCParserCompanyConfig(rootElement);
    }
}
