/*
 * Navision variant of ParserConfig whose one specialisation is turning each company XML element
 * into a NavisionParserCompanyConfig.
 */
package com.calnolio.summa.parser.navision;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

class NavisionParserConfig extends ParserConfig {

	NavisionParserConfig() {
		super();
	}

	NavisionParserConfig(final SuSaParserAssignmentTableContext context) {
		super(context);
	}

	/**
	 * This factory is what lets callers cast the results of getCompanyConfigByName to
	 * NavisionParserCompanyConfig.
	 */
	@Override
	protected ParserCompanyConfig createCompanyConfig(final LNElement companyConfElement) {
		return new NavisionParserCompanyConfig(companyConfElement);
	}
}
