/*
 * Creates the company configs of this parser from the assignment table context.
 * createCompanyConfig turns each XML company entry into a company config. handleLegacy converts
 * the flat companyList property into configs with default settings.
 */
package com.calnolio.summa.parser.sap.businessone;

import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.Ranges;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.util.List;

import ln.xml.LNElement;

public class SAPBusinessOneJDBCParserConfig extends ParserConfig {
	SAPBusinessOneJDBCParserConfig(SuSaParserAssignmentTableContext context) {
		super(context);
	}

	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement xmlCompanyConfig) {
		return new SAPBusinessOneJDBCParserCompanyConfig(xmlCompanyConfig);
	}

	@Override
	protected final void handleLegacy(SuSaParserAssignmentTableContext context) {
		List<Company> companyList = Company.fromString(context.getProperty("companyList"));
		for (int i = 0; i < companyList.size(); i++) {
			Company company = companyList.get(i);
			// Each legacy company gets its own ParserJDBCDatabaseConfig built from the same
			// context, and all of them share one balance account list.
			SAPBusinessOneJDBCParserCompanyConfig parserCompanyConfig = new SAPBusinessOneJDBCParserCompanyConfig(
					company);
			parserCompanyConfig.setDatabaseConfig(new ParserJDBCDatabaseConfig(context));
			String balanceAccountList = context.getProperty("balanceAccountList");
			// A null or empty balanceAccountList leaves the empty Ranges that the constructor set.
			if ((balanceAccountList != null) && (balanceAccountList.length() > 0)) {
				parserCompanyConfig.setBalanceAccounts(new Ranges(balanceAccountList));
			}
			addCompanyConfig(parserCompanyConfig);
		}
	}
}
