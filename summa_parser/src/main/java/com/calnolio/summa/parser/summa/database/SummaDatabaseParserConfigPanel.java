/*
 * Edits Summa database parser settings in the import configuration UI. It creates the matching
 * parser and company configs and adds a period offset field and a currency field to the general
 * panel. Values move both ways: handleConfigUpdate copies panel entries into the company config,
 * and handleDetailsUpdate shows the config's values in the panel. The two keys below link those
 * fields in both directions.
 */
package com.calnolio.summa.parser.summa.database;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.assignmenttable.AssignmentTableKeyValuePairPanel;
import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfig;
import com.calnolio.summa.parser.util.parserconfig.ParserConfigPanel;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.awt.Container;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

@SuppressWarnings({ "serial", "javadoc" })
public class SummaDatabaseParserConfigPanel extends ParserConfigPanel
{
	// Field keys shared by createGeneralPanelItems and both update methods; a key changed in only
	// one place would leave that field unread or unset.
	private static final String PERIOD_OFFSET_KEY = "periodOffset";
	private static final String CURRENCY_KEY = "currency";

	SummaDatabaseParserConfigPanel(DetailPanelContext context)
	{
		super(context);
	}

	@Override
	protected ParserConfig createParserContext(SuSaParserAssignmentTableContext assignmentTableContext)
	{
		return new SummaDatabaseParserConfig(assignmentTableContext);
	}

	@Override
	protected Container updateTabs(Container tabs, ParserCompanyConfig activeCompanyConfig)
	{
		// No parser-specific tabs are added; the container is returned as received.
		return tabs;
	}

	@Override
	protected void requestFocus(ValidationException ex)
	{

	}

	@Override
	protected void updateParserCompanyConfig(ParserCompanyConfig companyConfig)
	{
	}

	@Override
	protected ParserCompanyConfig createParserCompanyConfig(String name)
	{
		return new SummaDatabaseParserCompanyConfig(name);
	}

	@Override
	protected boolean includeFirstMonthOfFinancialYearItem() {
		return true;
	}

	@Override
	protected int getMinMonthForFinancialYear() {
		return 1;
	}

	@Override
	protected List<AssignmentTableKeyValuePairPanel.TableItem> createGeneralPanelItems()
	{
		List<AssignmentTableKeyValuePairPanel.TableItem> items = super.createGeneralPanelItems();
		// The offset field accepts any int, negatives included, since its last two arguments span
		// Integer.MIN_VALUE to Integer.MAX_VALUE; both items are appended after the base items.
		items.add(new AssignmentTableKeyValuePairPanel.IntegerTableItem(PERIOD_OFFSET_KEY,UIText.DE("Zeitversatz in Monaten"),Text.NIL,0,Integer.MIN_VALUE,Integer.MAX_VALUE));
		items.add(new AssignmentTableKeyValuePairPanel.StringTableItem(CURRENCY_KEY,UIName.DE("Währung")));
		return items;
	}

	@Override
	protected void handleConfigUpdate(AssignmentTableKeyValuePairPanel panel, ParserCompanyConfig companyConfig)
	{
		super.handleConfigUpdate(panel, companyConfig);

		// Base fields are copied first; the cast relies on company configs created by
		// createParserCompanyConfig.
		SummaDatabaseParserCompanyConfig config = (SummaDatabaseParserCompanyConfig) companyConfig;
		config.setCurrency(panel.getStringValue(CURRENCY_KEY));
		config.setPeriodOffset(panel.getIntegerValue(PERIOD_OFFSET_KEY));
	}

	@Override
	protected void handleDetailsUpdate(AssignmentTableKeyValuePairPanel detailsPanel, ParserCompanyConfig companyConfig)
	{
		super.handleDetailsUpdate(detailsPanel, companyConfig);

		SummaDatabaseParserCompanyConfig config = (SummaDatabaseParserCompanyConfig) companyConfig;
		// Reverse of handleConfigUpdate: values from the config are pushed into the panel fields
		// under the same keys.
		detailsPanel.setStringValue(CURRENCY_KEY, config.getCurrency());
		detailsPanel.setIntegerValue(PERIOD_OFFSET_KEY,config.getPeriodOffset());
	}
}
