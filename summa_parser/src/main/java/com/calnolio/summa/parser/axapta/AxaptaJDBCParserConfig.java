/*
 * Axapta variant of the parser config, built from an assignment table context. Its single override
 * makes createCompanyConfig return an AxaptaJDBCParserCompanyConfig, which the detail loader's
 * cast depends on.
 */
package com.calnolio.summa.parser.axapta;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

public class AxaptaJDBCParserConfig extends ParserConfig {

	AxaptaJDBCParserConfig(SuSaParserAssignmentTableContext context) {
		super(context);
	}

	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement companyConfig) {
		return new AxaptaJDBCParserCompanyConfig(companyConfig);
	}

}
