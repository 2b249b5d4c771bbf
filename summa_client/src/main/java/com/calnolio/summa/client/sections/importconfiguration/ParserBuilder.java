/*
 * Creates a parser, reports whether it needs configuration, and builds its configuration panel.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;

public interface ParserBuilder {
	SuSaParser createSuSaParser();

	boolean needsConfiguration();

	ParserConfigPanel createParserConfigPanel(DetailPanelContext context);
}
