/*
 * Reads an exchange rate from a currency conversion table. The constructor turns each token into a
 * parameter and rejects unknown and repeated types. Before placeholders are filled, untyped
 * references are resolved and default time-level and period-range placeholders are added.
 * Validation then requires a rate kind plus either a table or both currencies. Value lookup finds
 * the table and takes the period's last month. It then asks the table for the average, closing or
 * year-to-date rate.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingParser;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingCalculationFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.Iterator;
import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

/**
 * Function for an exchange rate: the rate of a kind (23) of an exchange table, for a time level (1)
 * and the last month of a period (8, else the period of the report, 5). The table is given (24) or
 * found by its transaction (17) and display currency (12).
 */
class ExcelReportingRateFunction extends ExcelReportingFunction {

	/** The kinds of rates an exchange table holds. */
	enum RateType {
		AVERAGE_EXCHANGE_RATE,
		CLOSING_EXCHANGE_RATE,
		YTD_EXCHANGE_RATE
	}

	/** Holds at most one parameter per type, apart from untyped references (see checkParameter). */
	private final ExcelReportingParameter.Map parameters = new ExcelReportingParameter.Map();

	/**
	 * checkParameter runs before add, so the duplicate test compares each token only with the
	 * parameters parsed before it.
	 */
	public ExcelReportingRateFunction(ExcelCell cell, StringTokenizer tokenizer, String constantText) throws ExcelException {
		super(cell, constantText);
		while (tokenizer.hasMoreTokens()) {
			ExcelReportingParameter parameter = ExcelReportingParser.createReportingParameter(cell, tokenizer.nextToken());
			checkParameter(parameter);
			parameters.add(parameter);
		}
	}

	@Override
	protected void doFillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap)
			throws ExcelException {
		// References are typed first, so a referenced cell that already holds a time level or
		// period counts as given and no default is added beside it.
		parameters.addDefaults(context, CurrencyConversion.class);
		if (!parameters.containsType(ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL)) {
			// Adding the default here ensures that doGetValue and timeLevel always find a
			// time-level parameter once placeholders are filled.
			parameters.add(new ExcelReportingPlaceholder(getCell(), ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL));
		}
		// Either a single period or a period range is enough; the report's range is added only
		// when neither is given.
		if (!parameters.containsType(ExcelReportingPlaceholderKey.TYPE_PERIOD) && !parameters.containsType(ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE)) {
			parameters.add(new ExcelReportingPlaceholder(getCell(), ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE));
		}
		// Runs after the defaults are added, so the default placeholders register their keys as
		// well.
		parameters.fillPlaceholderMap(context, placeholderMap);
	}

	@Override
	protected void doValidate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext)
			throws ExcelException {
		// The presence checks run before the per-parameter validation, so a missing rate kind is
		// reported before any lookup errors.
		if (!parameters.containsType((byte) 23)) {
			throw ExcelUtil.buildException(getCell(), (Data) UIText.DE("Die Kursart ist nicht angegeben!"));
		}
		// The table parameter alone is enough; otherwise both currencies are needed, and a
		// transaction currency on its own fails.
		if (!parameters.containsType((byte) 24) && !(parameters.containsType(ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY) && parameters.containsType(ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY))) {
			throw ExcelUtil.buildException(getCell(), (Data) UIText.DE(
					"Die Umrechnungstabelle oder die Transaktions- und die Darstellungswährung müssen angegeben werden!"));
		}
		parameters.validate(context, validationContext);
	}

	@Override
	protected Object doGetValue(ExcelReportingValueContext context) throws ExcelException {
		// The parameter of type 23 must yield a RateType; validation has already ensured that it
		// exists.
		RateType rateType = (RateType) parameters.getByType((byte) 23).getValue(context);
		CurrencyConversion conversion = findConversion(context);
		// An explicit period takes priority over a period range, including the default range that
		// doFillPlaceholderMap adds.
		ExcelReportingParameter periodParameter = parameters.containsType(ExcelReportingPlaceholderKey.TYPE_PERIOD) ? parameters.getByType(ExcelReportingPlaceholderKey.TYPE_PERIOD)
				: parameters.getByType(ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE);
		// Only the last month of the period is used, so a range from January to March reads the
		// March rate.
		Month month = ((Period) periodParameter.getValue(context)).getLastMonth();
		switch (rateType) {
			case AVERAGE_EXCHANGE_RATE:
				return conversion.getAverageRate(timeLevel(context), month);
			case CLOSING_EXCHANGE_RATE:
				return conversion.getEndRate(timeLevel(context), month);
			case YTD_EXCHANGE_RATE:
				// The year-to-date rate depends only on the month, so the time level is not
				// passed.
				return conversion.getYearToDateRate(month);
			default:
				// This is reached only if a RateType constant exists that has no case here.
				throw new IllegalStateException("unknown rate type " + rateType);
		}
	}

	private TimeLevel timeLevel(ExcelReportingValueContext context) throws ExcelException {
		return (TimeLevel) parameters.getByType(ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL).getValue(context);
	}

	/**
	 * A given table wins outright; otherwise every conversion table is scanned and the first whose
	 * two currencies both match is returned, and an exception naming both currencies follows if
	 * none matches.
	 */
	private CurrencyConversion findConversion(ExcelReportingValueContext context) throws ExcelException {
		if (parameters.containsType((byte) 24)) {
			return (CurrencyConversion) parameters.getByType((byte) 24).getValue(context);
		}
		TransactionCurrency transactionCurrency = (TransactionCurrency) parameters.getByType(ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY).getValue(context);
		DisplayCurrency displayCurrency = (DisplayCurrency) parameters.getByType(ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY).getValue(context);
		for (Iterator<CurrencyConversion> conversions = SummaRoot.current().getCurrencyFacade().getCurrencyConversionIterator();
				conversions.hasNext(); ) {
			CurrencyConversion conversion = conversions.next();
			if (conversion.getTransactionCurrency().equals(transactionCurrency)
					&& conversion.getDisplayCurrency().equals(displayCurrency)) {
				return conversion;
			}
		}
		throw ExcelUtil.buildException(getCell(), UIText.textDE("Es gibt keine Umrechnungstabelle von '%1' nach '%2'!")
				.param("%1", transactionCurrency.getNameData()).param("%2", displayCurrency.getNameData()).build());
	}

	/** A rate is a number; the format is a calculation applied to it. */
	@Override
	protected ExcelReportingFormatter getFormatter(String formatString) throws ExcelException {
		return new ExcelReportingCalculationFormatter(formatString);
	}

	/**
	 * Only the listed types are accepted, and any other type raises an error naming the parameter
	 * and the function. Type -1 is exempt from the duplicate check, so it may occur several times.
	 * Every other type may appear only once.
	 */
	private void checkParameter(ExcelReportingParameter parameter) throws ExcelException {
		switch (parameter.getParameterType()) {
			case ExcelReportingPlaceholderKey.TYPE_TIME_LEVEL:
			case ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE:
			case ExcelReportingPlaceholderKey.TYPE_PERIOD:
			case ExcelReportingPlaceholderKey.TYPE_DISPLAY_CURRENCY:
			case ExcelReportingPlaceholderKey.TYPE_TRANSACTION_CURRENCY:
			case 23:
			case 24:
			case -1:
				break;
			default:
				throw ExcelUtil.buildException(getCell(), UIText.textDE("Der Parameter '%1' ist kein g\u00fcltiger Parameter f\u00fcr die Funktion '%2'!")
						.param("%1", (Data) Text.safeValueOf(parameter.toString()))
						.param("%2", (Data) Text.safeValueOf(SummaTokens.Functions.RATE.toString())).build());
		}
		if (parameter.getParameterType() != -1 && parameters.containsType(parameter.getParameterType())) {
			throw ExcelUtil.buildException(getCell(), UIText.textDE("Der Parameter '%1' wurde mehr als einmal angegeben!")
					.param("%1", (Data) Text.safeValueOf(parameter.toString())).build());
		}
	}
}
