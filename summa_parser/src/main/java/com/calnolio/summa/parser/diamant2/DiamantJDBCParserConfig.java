/*
 * Reads the Diamant parser settings of an assignment-table context and creates a
 * DiamantJDBCParserCompanyConfig for each stored company element. For older contexts it instead
 * builds default company configs from the legacy companyList property.
 */
package com.calnolio.summa.parser.diamant2;

import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.util.List;

import ln.xml.LNElement;

public class DiamantJDBCParserConfig extends ParserConfig {

	DiamantJDBCParserConfig(SuSaParserAssignmentTableContext fileContext) {
		super(fileContext);
	}

	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement xmlElement) {
		return new DiamantJDBCParserCompanyConfig(xmlElement);
	};

	@Override
	protected final void handleLegacy(SuSaParserAssignmentTableContext fileContext) {
		// Each listed company gets default settings and a database config indexed by its database
		// name minus one, e.g. "3" gives index 2; a non-numeric or missing name leaves -1.
		List<Company> lcl = Company.fromString(fileContext
				.getProperty("companyList"));
		for (int i = 0; i < lcl.size(); i++) {
			Company company = lcl.get(i);
			DiamantJDBCParserCompanyConfig pcc = new DiamantJDBCParserCompanyConfig(
					company);
			String dbName = company.getDatabase();
			int dbNum = -1;
			try {
				dbNum = Integer.parseInt(dbName) - 1;
			} catch (Exception e) {
			}
			pcc.setDatabaseConfig(new ParserJDBCDatabaseConfig(fileContext,
					dbNum));
			addCompanyConfig(pcc);
		}
	}

}
