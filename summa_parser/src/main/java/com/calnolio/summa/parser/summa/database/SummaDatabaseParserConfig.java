/*
 * Ties company configs to the Summa database parser: XML entries become
 * SummaDatabaseParserCompanyConfig objects, and when a Company is filled the base fields are set
 * first, then currency and period offset are copied over.
 */
package com.calnolio.summa.parser.summa.database;

import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

public class SummaDatabaseParserConfig extends ParserConfig
{
	SummaDatabaseParserConfig(SuSaParserAssignmentTableContext assignmentTableContext)
	{
		super(assignmentTableContext);
	}

	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement config)
	{
		return new SummaDatabaseParserCompanyConfig(config);
	}

	@Override
	protected void fillCompany(Company company, ParserCompanyConfig config)
	{
		super.fillCompany(company, config);

		// The cast assumes the config came from this parser's factories, which build only
		// SummaDatabaseParserCompanyConfig.
		SummaDatabaseParserCompanyConfig summaDatabaseConfig = (SummaDatabaseParserCompanyConfig) config;
		company.setCurrency(summaDatabaseConfig.getCurrency());
		company.setPeriodOffset(summaDatabaseConfig.getPeriodOffset());
	}
}
