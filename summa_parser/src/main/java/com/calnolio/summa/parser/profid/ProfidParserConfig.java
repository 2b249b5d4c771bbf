package com.calnolio.summa.parser.profid;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

public class ProfidParserConfig extends ParserConfig {

    /**
     * Create a new parser config object.
     * @param parserContext The context for which this parser config shall be computed.
     */
    ProfidParserConfig(SuSaParserAssignmentTableContext parserContext) {
        super(parserContext);
    }
    
    /**
     * Every company element becomes a ProfidCompanyConfig. The row loaders rely on this when they
     * cast the result of getCompanyConfigByName.
     */
    protected ParserCompanyConfig createCompanyConfig(LNElement xmlElem){
		return new ProfidCompanyConfig(xmlElem);
	}
}
