/*
 * Supplies the Agresso company config type to the generic ParserConfig: for each company XML
 * element, createCompanyConfig builds an AgressoJDBCParserCompanyConfig, which the row loaders
 * rely on when they cast configs looked up by name.
 */
package com.calnolio.summa.parser.agresso;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

/**
 * Paketanbindungs-spezifische Konfigurationsklasse
 */
public class AgressoJDBCParserConfig extends ParserConfig {
	
	AgressoJDBCParserConfig(SuSaParserAssignmentTableContext assignmentTableContext) {
		super(assignmentTableContext);
	}

	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement companyElement) {
		return new AgressoJDBCParserCompanyConfig(companyElement);
	}

}
