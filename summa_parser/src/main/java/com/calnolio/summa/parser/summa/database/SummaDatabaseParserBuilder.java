/*
 * Plugs the Summa database parser into the parser framework: it creates the parser, reports that
 * setup is needed, and supplies the matching configuration panel bound to the given detail panel
 * context.
 */
package com.calnolio.summa.parser.summa.database;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

public class SummaDatabaseParserBuilder extends AbstractParserBuilder
{
	@Override
	public SuSaParser createSuSaParser()
	{
		return new SummaDatabaseParser();
	}

	@Override
	public boolean needsConfiguration()
	{
		return true;
	}

	@Override
	public ParserConfigPanel createParserConfigPanel(DetailPanelContext detailPanelContext)
	{
		return new SummaDatabaseParserConfigPanel(detailPanelContext);
	}
}
