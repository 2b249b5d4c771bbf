/*
 * Applies exchange rates read from table rows to a time data level through an exchange-rate
 * element handler. The constructor declares six columns by header name. handleCheckedRow reads
 * them from the row context, resolves the data level and checks the period against its month
 * range. It then parses the rates and passes them to the handler's applyRates. Rows are skipped
 * without error when the handler has no element, is not in currency conversion mode, or the data
 * level ID is empty.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class ExchangeRateTableColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {

	/**
	 * Pairs each header name with a data type: text for the level ID, its attribute and the
	 * period, double for the three rates.
	 */
	static enum ExchangeRateColumn {
		DATA_LEVEL_ID("DataLevelID", DataTypes.VARCHAR_UNLIMITED),
		DATA_LEVEL_ID_ATTRIBUTE("DataLevelID_Attribute", DataTypes.VARCHAR_UNLIMITED),
		PERIOD("Period", DataTypes.VARCHAR_UNLIMITED),
		CLOSING_EXCHANGE_RATE("ClosingExchangeRate", DataTypes.DOUBLE),
		AVERAGE_EXCHANGE_RATE("AverageExchangeRate", DataTypes.DOUBLE),
		YTD_EXCHANGE_RATE("YTDExchangeRate", DataTypes.DOUBLE);

		private final String columnName;
		private final DataType dataType;

		ExchangeRateColumn(final String columnName, final DataType dataType) {
			this.columnName = columnName;
			this.dataType = dataType;
		}

		public String getName() {
			return columnName;
		}

		public DataType getDataType() {
			return dataType;
		}
	}

	public ExchangeRateTableColumnHandler(final List<String> headerNames)
	throws LNActionException
	{
		// The flag is true for the level ID, period, closing and average rate columns and false
		// for the attribute and year-to-date columns.
		super(headerNames, new ArrayList<Column>() {{
			add(new Column(ExchangeRateColumn.DATA_LEVEL_ID.getName(),                    true));
			add(new Column(ExchangeRateColumn.DATA_LEVEL_ID_ATTRIBUTE.getName(),          false));
			add(new Column(ExchangeRateColumn.PERIOD.getName(),                           true));
			add(new Column(ExchangeRateColumn.CLOSING_EXCHANGE_RATE.getName(),            true));
			add(new Column(ExchangeRateColumn.AVERAGE_EXCHANGE_RATE.getName(),            true));
			add(new Column(ExchangeRateColumn.YTD_EXCHANGE_RATE.getName(),                false));
		}});
	}

	@Override
	protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {

		//no element available
		if (!rowContext.getHandler().hasElement()) {
			return;
		}

		//only execute for currency conversion
		if (!(rowContext.getHandler() instanceof ExchangeRateTableElementHandler
				&& ((ExchangeRateTableElementHandler)rowContext.getHandler()).isCurrencyConversion()))
		{
			return;
		}

		// The attribute is resolved through the row context from the attribute column's text,
		// before the ID is checked for emptiness.
		String dataLevelIdAttribute = rowContext.getAttribute(getStringValueFor(ExchangeRateColumn.DATA_LEVEL_ID_ATTRIBUTE.getName(), rowContext));
		String dataLevelId = getStringValueFor(ExchangeRateColumn.DATA_LEVEL_ID.getName(), rowContext);
		if (StringUtil.isEmpty(dataLevelId)) {
			return;
		}
		// A handler with an empty set is created only to look up the identifiable by attribute and
		// ID with a read permission check, using the row's attributable cache.
		DefaultIdentifiable identifiable = new TimeLevelElementHandler(Collections.<String>emptySet())
				.findIdentifiable(dataLevelIdAttribute, dataLevelId, ObjectHandler.PermissionCheckType.READ, rowContext.getAttributableCache());

		// Any result that is not a TimeLevel, including null since instanceof is false for null,
		// is reported as a data level that could not be found.
		if (!(identifiable instanceof TimeLevel)) {
			throw LNActionException.createInternalError(
					UIText.textDE("Die Datenebene '%1' konnte nicht gefunden werden!").param("%1", Text.valueOf(dataLevelId)).build());
		}
		TimeLevel timeLevel = (TimeLevel) identifiable;
		final String periodString = getStringValueFor(ExchangeRateColumn.PERIOD.getName(), rowContext);
		// The parsed period must fall inside the level's month range; otherwise the error names
		// both the period text and the level ID.
		Month month = ColumnValueParser.createMonth(periodString);
		if (!timeLevel.getMonthRange().contains(month)) {
			throw LNActionException.createInternalError(
					UIText.textDE("Die Periode '%1' ist in der Datenebene '%2' nicht enthalten!")
							.param("%1", Text.safeValueOf(periodString))
							.param("%2", Text.valueOf(dataLevelId)).build());
		}

		Double closingExchangeRate;
		Double averageExchangeRate;
		Double ytdExchangeRate;
		try {
			closingExchangeRate = Double.parseDouble(getStringValueFor(ExchangeRateColumn.CLOSING_EXCHANGE_RATE.getName(), rowContext));
			averageExchangeRate = Double.parseDouble(getStringValueFor(ExchangeRateColumn.AVERAGE_EXCHANGE_RATE.getName(), rowContext));
			// Only a null year-to-date value becomes null; any other text, empty included, goes to
			// parseDouble, so "1.085" gives 1.085 and an unparsable value raises the wrapped error
			// below.
			ytdExchangeRate = (getStringValueFor(ExchangeRateColumn.YTD_EXCHANGE_RATE.getName(), rowContext) == null) ?
					null : Double.parseDouble(getStringValueFor(ExchangeRateColumn.YTD_EXCHANGE_RATE.getName(), rowContext));
		} catch (NumberFormatException e) {
			// A NumberFormatException from any of the three rates is wrapped with its message in
			// an internal error, so no rate is applied for that row.
			throw LNActionException.createInternalError(UITextBlock.textDE("Es wurde beim Parsen der Wechselkurse die folgende Fehlermeldung erzeugt: %1")
					.param("%1", LNException.getMessageDataFrom(e)).build(), e);
		}

		((ExchangeRateTableElementHandler)rowContext.getHandler()).applyRates(timeLevel, closingExchangeRate,
				averageExchangeRate, ytdExchangeRate, month);

	}

	@Override
	protected boolean isCorrectHandler(ObjectHandler<?> handler) {
		// Accepts only exchange-rate element handlers, matching the cast done in handleCheckedRow.
		return (handler instanceof ExchangeRateTableElementHandler);
	}

}
