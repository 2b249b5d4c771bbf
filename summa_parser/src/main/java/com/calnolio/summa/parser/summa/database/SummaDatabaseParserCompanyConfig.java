/*
 * Holds per-company settings for the Summa database parser, a currency name and a month offset, on
 * top of the base company config. Values come from an XML element or from the panel setters, are
 * checked by doValidate, and are written back as attributes by fillXMLElement.
 */
package com.calnolio.summa.parser.summa.database;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.parserconfig.ParserCompanyConfig;

import ln.base_data.i18n.UIText;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class SummaDatabaseParserCompanyConfig extends ParserCompanyConfig
{
	private String currency;

	private int periodOffset;

	SummaDatabaseParserCompanyConfig(String symbol)
	{
		super(symbol);
	}

	SummaDatabaseParserCompanyConfig(LNElement config)
	{
		super(config);

		// Reading and writing use the same attribute names, currency and periodOffset, so a saved
		// config round-trips through this constructor; "" is passed as the fallback argument when
		// reading the currency.
		this.currency = XMLUtil.getString(config, "currency", "");

		this.periodOffset = XMLUtil.getInteger(config, "periodOffset");
	}

	public final String getCurrency()
	{
		return this.currency;
	}

	public final int getPeriodOffset()
	{
		return this.periodOffset;
	}

	@Override
	protected void doValidate() throws ValidationException
	{
		// Both a null and an empty currency are rejected; any name of one or more characters
		// passes.
		if (getCurrency() == null || getCurrency().length() <= 0)
		{
			throw new ValidationException("tabIDGeneral", null,
					UIText.DE("Bitte geben Sie den Namen der Währung ein, in der die Werte abgefragt werden sollen!"));
		}
	}

	@Override
	protected void fillXMLElement(LNElement config)
	{
		config.setAttribute("currency", XMLUtil.toString(this.currency));
		config.setAttribute("periodOffset", XMLUtil.toString(this.periodOffset));
	}

	final void setCurrency(String currency)
	{
		this.currency = currency;
	}

	final void setPeriodOffset(int periodOffset)
	{
		this.periodOffset = periodOffset;
	}
}
