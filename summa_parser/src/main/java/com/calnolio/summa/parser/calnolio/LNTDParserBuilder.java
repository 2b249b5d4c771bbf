/*
 * Creates LNTDParser instances and reports that no configuration is needed, so
 * createParserConfigPanel offers no panel and returns null.
 */
package com.calnolio.summa.parser.calnolio;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

public class LNTDParserBuilder extends AbstractParserBuilder {
	public SuSaParser createSuSaParser() {
		return new LNTDParser();
	}
	public boolean needsConfiguration() {
		return false;
	}
	public ParserConfigPanel createParserConfigPanel(DetailPanelContext context) {
		return null;
	}
}
