/*
 * Supplies the JDBC-backed parser and reports that it needs configuration, which is edited in a
 * SummaJDBCConfigPanel built for the given detail panel context.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.AbstractParserBuilder;

public class SummaJDBCParserBuilder extends AbstractParserBuilder{

	/* (non-Javadoc)
	 * @see com.calnolio.summa.parser.AbstractParserBuilder#createSuSaParser()
	 */
	@Override
	public SuSaParser createSuSaParser()
	{
		// Each call builds a new parser instance.
		return new SummaJDBCParser();
	}
	
	@Override
	public boolean needsConfiguration(){
		return true;
	}
	
	@Override
	public ParserConfigPanel createParserConfigPanel(DetailPanelContext context)
	{
		return new SummaJDBCConfigPanel(context);
	}
}
