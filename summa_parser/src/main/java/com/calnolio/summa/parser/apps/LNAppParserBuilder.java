/*
 * Plugs the app-program import into the parser framework: it supplies an LNProgramSuSaParser for
 * parsing and, because configuration is required, an LNAppParserConfigPanel bound to the given
 * detail-panel context.
 */
package com.calnolio.summa.parser.apps;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

public class LNAppParserBuilder extends AbstractParserBuilder {

	@Override
	public SuSaParser createSuSaParser() {
		return new LNProgramSuSaParser();
	}

	@Override
	public boolean needsConfiguration() {
		return true;
	}

	@Override
	public ParserConfigPanel createParserConfigPanel(DetailPanelContext context) {
		return new LNAppParserConfigPanel(context);
	}

}
