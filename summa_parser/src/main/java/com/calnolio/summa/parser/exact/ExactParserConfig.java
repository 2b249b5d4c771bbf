package com.calnolio.summa.parser.exact;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

/**
 * Parser-Konfiguration des Exact-JDBC-Parsers.
 * Sie ist eine Unterklasse von {@link ParserConfig}
 * und erzeugt {@link ExactCompanyConfig}-Objekte.
 */
public class ExactParserConfig extends ParserConfig
{
    ExactParserConfig(final SuSaParserAssignmentTableContext finSysAssignmentTbl)
    {
        super(finSysAssignmentTbl);
    }

    /**
     * Each company element becomes an ExactCompanyConfig. Both row loaders rely on this when they
     * cast the result of getCompanyConfigByName.
     */
    @Override
    protected ParserCompanyConfig createCompanyConfig(final LNElement elem)
    {
        return new ExactCompanyConfig(elem);
    }
}
