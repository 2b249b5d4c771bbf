/*
 * Parser configuration that builds each company's settings from its XML element as an
 * OfficeLineCompanyConfig with fullConfig false, so the intercompany, cost-unit, asset and
 * profit-center options are neither read nor written back.
 */
package com.calnolio.summa.parser.sage.officeline;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

class OfficeLineParserConfig extends ParserConfig {
	OfficeLineParserConfig(SuSaParserAssignmentTableContext assignmentTableContext) {
		super(assignmentTableContext);
	}

	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement xmlElement) {
		return new OfficeLineCompanyConfig(xmlElement, false);
	}
}
