package com.calnolio.summa.parser.navision.cside;

import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.xml.LNElement;

/**
 * Konfiguration des Navision C/SIDE-Konverters
 */
class NavisionCSideParserConfig extends ParserConfig {

	/**
	 * Konstruktor
	 *
	 * @param context Zuordnungstabelle in SuSa
	 */
	NavisionCSideParserConfig(SuSaParserAssignmentTableContext context) {
		super(context);
	}

	/**
	 * Erstellt die Unternehmenseinstellungen für den C/SIDE-Konverter
	 *
	 * @param companyConfig Unternehmenseinstellungen
	 */
	@Override
	protected ParserCompanyConfig createCompanyConfig(LNElement companyConfig) {
		return new NavisionCSideCompanyConfig(companyConfig);
	}
}
