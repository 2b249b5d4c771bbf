/*
 * Specializes ParserConfig by building a DBSFinancieelCompanyConfig for each company element it
 * creates. Both row loaders rely on this when they cast the result of getCompanyConfigByName.
 */
package com.calnolio.summa.parser.dbs.financieel;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

/**
 * Specialization of {@link ParserConfig} for the DBS Financieel JDBC parser.
 */
public class DBSFinancieelParserConfig extends ParserConfig {
    
    DBSFinancieelParserConfig() {
        super();
    }
    
    DBSFinancieelParserConfig(SuSaParserAssignmentTableContext context) {
        super(context);
    }
    
    @Override
    protected ParserCompanyConfig createCompanyConfig(LNElement xml) {
        return new DBSFinancieelCompanyConfig(xml);
    }

}
