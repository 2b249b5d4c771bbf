/*
 * Parser configuration whose only change is the factory. Each company element becomes an
 * HMDJDBCParserCompanyConfig, which HMDDetailRowLoader depends on when it casts.
 */
package com.calnolio.summa.parser.hmd;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

/**
 * Parser configuration for the HMD JDBC parser.
 */
public class HMDJDBCParserConfig extends ParserConfig {

	HMDJDBCParserConfig(SuSaParserAssignmentTableContext context) {
		super(context);
	}

	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement element) {
		return new HMDJDBCParserCompanyConfig(element);
	}

}
