/*
 * Reads parser configuration for the premium variant. It differs from its base class only in
 * creating each company entry as an OfficeLineCompanyConfig with the flag true, which the detail
 * loader's cast depends on.
 */
package com.calnolio.summa.parser.sage.officeline;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

public class SageOfficeLinePremiumParserConfig extends ParserConfig {

	SageOfficeLinePremiumParserConfig(SuSaParserAssignmentTableContext parserAssignmentTableContext) {
		super(parserAssignmentTableContext);
	}
		
	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement companyConfigElement) {
		return new OfficeLineCompanyConfig(companyConfigElement, true);
	}
	
}
