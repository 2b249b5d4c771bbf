/*
 * Resolves the rows of an exchange rate import against the model and writes their rates into
 * exchange rate tables. ColumnSettings maps header labels to column indexes. A RowValueHolder
 * either reads one sheet row through those indexes, looking up data level, period and table by
 * name and recording what failed, or is built from rates a conversion already holds. buildDataMap
 * groups the valid rows by table into one container per table. store then writes each container's
 * rows into its table, while a CurrencyRateCounter per data level tallies how many rates were
 * given and how many differed from the stored ones.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calnolio.service.excel.CellType;
import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The imported rates of one exchange rate table (currency conversion): the rows read for it, and
 * per data level how many rates were found and how many of them changed the stored ones.
 */
public final class CurrencyConversionImportDataContainer {

	/** The columns of an exchange rate import; a header cell names its column by label or name. */
	public enum Column {
		ExchangeRateTable("Wechselkurstabelle", false),
		DataLevel("Datenebene", false),
		Period("Periode", false),
		SourceCurrency("Transaktionswährung", false),
		TargetCurrency("Anzeigewährung", false),
		ClosingExchangeRate("Stichtagskurs", true),
		AverageExchangeRate("Durchschnittskurs", true),
		YTDExchangeRate("Year-To-Date-Kurs", true),
		YTDBegin("Year-To-Date-Beginn", false);

		private final String label;
		private final boolean valueColumn;

		Column(String label, boolean valueColumn) {
			this.label = label;
			this.valueColumn = valueColumn;
		}

		/** Whether the column holds rates. */
		public boolean isValueColumn() {
			return valueColumn;
		}

		public String getLabel() {
			return label;
		}

		@Nullable
		static Column forHeader(@Nullable String header) {
			if (header == null) {
				return null;
			}
			String text = header.trim();
			for (Column column : values()) {
				if (column.label.equalsIgnoreCase(text) || column.name().equalsIgnoreCase(text)) {
					return column;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** The properties of a row that name a model object. */
	public enum ErrorReason {
		TIME_LEVEL, PERIOD, EXCHANGE_RATE_TABLE
	}

	/** Why a property could not be resolved. */
	public enum ErrorType {
		NOT_FOUND, NOT_UNIQUE
	}

	/** Which column of a sheet holds which value, taken from its header row. */
	public static final class ColumnSettings {

		private final String fileName;
		private final Map<Column, Integer> columnIndexes = new EnumMap<>(Column.class);

		/**
		 * Scans every header cell from left to right and skips cells that name no column; when a
		 * column appears twice, the leftmost index is kept because later matches are ignored.
		 */
		public ColumnSettings(String fileName, @NotNull ExcelRow headerRow) {
			this.fileName = fileName;
			for (int i = 0; i < headerRow.getColumnCount(); i++) {
				Column column = Column.forHeader(headerRow.getOrCreateCell(i).getStringValue());
				if (column != null && !columnIndexes.containsKey(column)) {
					columnIndexes.put(column, i);
				}
			}
		}

		public String getFileName() {
			return fileName;
		}

		/** The index of the column, -1 where the sheet lacks it. */
		public int getColumnIndex(Column column) {
			Integer index = columnIndexes.get(column);
			// -1 is the value that text and number in RowValueHolder check to treat the whole
			// column as empty.
			return index == null ? -1 : index;
		}

		/** Whether table, data level, period and at least one rate column are there. */
		public boolean validateMandatoryParameters(String importFileName) {
			// Table, data level and period are required to resolve a row; the two currency columns
			// are not checked here.
			if (!columnIndexes.keySet().containsAll(EnumSet.of(Column.ExchangeRateTable, Column.DataLevel, Column.Period))) {
				return false;
			}
			// Any one of the three rate columns is enough, e.g. a sheet whose only rate column is
			// Durchschnittskurs passes.
			return columnIndexes.keySet().stream().anyMatch(Column::isValueColumn);
		}
	}

	/** One imported row: the table, data level, period and the rates given for them. */
	public static final class RowValueHolder {

		/**
		 * Period written month first, e.g. "3.2024" or "03 / 2024"; this pattern is tried before
		 * YEAR_MONTH.
		 */
		private static final Pattern MONTH_YEAR = Pattern.compile("(\\d{1,2})\\s*[./-]\\s*(\\d{4})");
		/**
		 * Period written year first with an optional separator, so "2024-03", "202403" and "20243"
		 * all give March 2024.
		 */
		private static final Pattern YEAR_MONTH = Pattern.compile("(\\d{4})\\s*[./-]?\\s*(\\d{1,2})");

		private final String timeLevelString;
		private final String monthString;
		private final String exchangeRateString;
		private TimeLevel timeLevel;
		private Month month;
		private PersistentCurrencyConversion exchangeRateTable;
		private final Map<Column, Double> rates = new EnumMap<>(Column.class);
		/**
		 * Month of year where the year-to-date rate starts; -1 means unknown, which valueAt shows
		 * as null.
		 */
		private int ytdBegin = -1;
		/**
		 * Holds at most one failure type per property; an empty map means the row is valid.
		 */
		private final Map<ErrorReason, ErrorType> errors = new EnumMap<>(ErrorReason.class);

		/** A row of rates fetched for a conversion. */
		public RowValueHolder(@NotNull TimeLevel timeLevel, @NotNull PersistentCurrencyConversion conversion, double endRate, double averageRate,
				@NotNull Month month) {
			this.timeLevel = timeLevel;
			this.exchangeRateTable = conversion;
			this.month = month;
			this.timeLevelString = timeLevel.getNameAsString();
			this.exchangeRateString = conversion.getNameAsString();
			this.monthString = monthText(month);
			// A zero rate counts as not given and is left out of rates, so store keeps the stored
			// value and counts nothing for it; no lookups run here, so errors stays empty and the
			// row is valid.
			if (endRate != 0.0) {
				rates.put(Column.ClosingExchangeRate, endRate);
			}
			if (averageRate != 0.0) {
				rates.put(Column.AverageExchangeRate, averageRate);
			}
		}

		/** Reads a sheet row; names that match no or several objects are recorded as errors. */
		public RowValueHolder(@NotNull ColumnSettings settings, @NotNull ExcelRow row) {
			// A missing column or empty cell becomes an empty string, so these three fields never
			// hold null.
			this.timeLevelString = text(settings, row, Column.DataLevel);
			this.monthString = text(settings, row, Column.Period);
			this.exchangeRateString = text(settings, row, Column.ExchangeRateTable);
			// The order matters: resolveMonth checks the period against the data level's usable
			// month range, so the data level must be resolved first; if it failed, only the month
			// number is checked.
			resolveTimeLevel();
			resolveMonth();
			resolveExchangeRateTable();
			// Only the three rate columns are read as numbers; a blank or unparsable cell leaves
			// its column out of rates.
			for (Column column : Column.values()) {
				if (column.isValueColumn()) {
					Double value = number(settings, row, column);
					if (value != null) {
						rates.put(column, value);
					}
				}
			}
			Double begin = number(settings, row, Column.YTDBegin);
			if (begin != null) {
				// intValue truncates toward zero, so a cell holding 4.0 or 4.7 gives 4.
				ytdBegin = begin.intValue();
			}
		}

		private static String text(ColumnSettings settings, ExcelRow row, Column column) {
			int index = settings.getColumnIndex(column);
			if (index < 0) {
				return "";
			}
			String value = row.getOrCreateCell(index).getStringValue();
			return value == null ? "" : value.trim();
		}

		@Nullable
		private static Double number(ColumnSettings settings, ExcelRow row, Column column) {
			int index = settings.getColumnIndex(column);
			if (index < 0) {
				return null;
			}
			ExcelCell cell = row.getOrCreateCell(index);
			try {
				// Number cells and formula cells with a numeric result are read directly as
				// doubles; any other cell is parsed from its text.
				if (cell.getCellType() == CellType.CELL_TYPE_NUMBER || cell.getCellType() == CellType.CELL_TYPE_NUMBER_FORMULA) {
					return cell.getDoubleValue();
				}
				String value = cell.getStringValue();
				// A decimal comma becomes a point, so "1,2345" gives 1.2345; a text with both
				// separators such as "1.234,5" becomes "1.234.5", fails to parse and ends in the
				// catch below.
				return value == null || value.isBlank() ? null : Double.valueOf(value.trim().replace(',', '.'));
			} catch (ExcelException | NumberFormatException e) {
				return null;
			}
		}

		private void resolveTimeLevel() {
			List<TimeLevel> found = new ArrayList<>();
			// Keeps every time level whose name matches case-insensitively, so that duplicate
			// names can be reported as NOT_UNIQUE.
			SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false).forEachRemaining(level -> {
				if (level.getNameAsString().equalsIgnoreCase(timeLevelString)) {
					found.add(level);
				}
			});
			timeLevel = unique(found, ErrorReason.TIME_LEVEL);
		}

		private void resolveMonth() {
			Matcher monthYear = MONTH_YEAR.matcher(monthString);
			Matcher yearMonth = YEAR_MONTH.matcher(monthString);
			int monthOfYear;
			int year;
			if (monthYear.matches()) {
				monthOfYear = Integer.parseInt(monthYear.group(1));
				year = Integer.parseInt(monthYear.group(2));
			} else if (yearMonth.matches()) {
				year = Integer.parseInt(yearMonth.group(1));
				monthOfYear = Integer.parseInt(yearMonth.group(2));
			} else {
				errors.put(ErrorReason.PERIOD, ErrorType.NOT_FOUND);
				return;
			}
			// A month number outside 1 to 12, e.g. "13.2024", is tested before Month.create runs
			// and is recorded as not found; so is a month outside the resolved data level's usable
			// range. month stays null in both cases.
			if (monthOfYear < 1 || monthOfYear > 12 || (timeLevel != null && !timeLevel.getUsableMonthRange().contains(Month.create(year, monthOfYear)))) {
				errors.put(ErrorReason.PERIOD, ErrorType.NOT_FOUND);
				return;
			}
			month = Month.create(year, monthOfYear);
		}

		private void resolveExchangeRateTable() {
			List<PersistentCurrencyConversion> found = new ArrayList<>();
			Iterator<CurrencyConversion> conversions = Currency2Model.getCurrent().getCurrencyConversionIterator();
			while (conversions.hasNext()) {
				CurrencyConversion conversion = conversions.next();
				// Only persistent conversions can match; other CurrencyConversion kinds with the
				// same name are skipped.
				if (conversion instanceof PersistentCurrencyConversion && conversion.getNameAsString().equalsIgnoreCase(exchangeRateString)) {
					found.add((PersistentCurrencyConversion) conversion);
				}
			}
			exchangeRateTable = unique(found, ErrorReason.EXCHANGE_RATE_TABLE);
		}

		@Nullable
		private <T> T unique(List<T> found, ErrorReason reason) {
			// Exactly one match is returned; no match records NOT_FOUND and several record
			// NOT_UNIQUE, and both of those return null.
			if (found.size() == 1) {
				return found.get(0);
			}
			errors.put(reason, found.isEmpty() ? ErrorType.NOT_FOUND : ErrorType.NOT_UNIQUE);
			return null;
		}

		private static String monthText(Month month) {
			// Two-digit month and four-digit year, e.g. March 2024 becomes "03.2024", a form
			// MONTH_YEAR accepts again.
			return String.format(Locale.ROOT, "%02d.%04d", month.getMonthOfYear(), month.getYear());
		}

		public void putYTDRate(double rate) {
			rates.put(Column.YTDExchangeRate, rate);
		}

		public void setYTDBegin(int monthOfYear) {
			ytdBegin = monthOfYear;
		}

		/** Whether table, data level and period were all resolved. */
		public boolean isValid() {
			return errors.isEmpty();
		}

		public Set<ErrorReason> getErrorReasons() {
			// The key set of the error map itself, so it reflects later changes; it iterates in
			// ErrorReason declaration order.
			return errors.keySet();
		}

		public boolean isPropertyInvalid(ErrorReason reason) {
			return errors.containsKey(reason);
		}

		@Nullable
		public ErrorType getErrorType(ErrorReason reason) {
			return errors.get(reason);
		}

		@Nullable
		public TimeLevel getTimeLevel() {
			return timeLevel;
		}

		@Nullable
		public Month getMonth() {
			return month;
		}

		@Nullable
		public PersistentCurrencyConversion getExchangeRateTable() {
			return exchangeRateTable;
		}

		@Nullable
		public Double getRate(Column column) {
			return rates.get(column);
		}

		public String getTimeLevelString() {
			return timeLevelString;
		}

		public String getMonthString() {
			return monthString;
		}

		public String getExchangeRateString() {
			return exchangeRateString;
		}

		/** The value shown in the given column (in the order of {@link Column}). */
		@Nullable
		public Object valueAt(int column) {
			// The index follows Column declaration order, e.g. 5 is ClosingExchangeRate; an index
			// outside 0 to 8 throws ArrayIndexOutOfBoundsException.
			Column col = Column.values()[column];
			switch (col) {
				case ExchangeRateTable:
					return exchangeRateString;
				case DataLevel:
					return timeLevelString;
				case Period:
					return monthString;
				case SourceCurrency:
					// Both currencies come from the resolved table, so they are null whenever the
					// table lookup failed.
					return exchangeRateTable == null ? null : exchangeRateTable.getTransactionCurrency().getNameAsString();
				case TargetCurrency:
					return exchangeRateTable == null ? null : exchangeRateTable.getDisplayCurrency().getNameAsString();
				case YTDBegin:
					return ytdBegin < 0 ? null : ytdBegin;
				default:
					// The remaining constants are the three rate columns; a rate that was not
					// given yields null.
					return rates.get(col);
			}
		}
	}

	/** How many rates per column were found and how many changed the stored ones. */
	public static final class CurrencyRateCounter {

		private final Map<Column, Integer> found = new EnumMap<>(Column.class);
		private final Map<Column, Integer> changed = new EnumMap<>(Column.class);

		void count(Column column, boolean isChanged) {
			// Each call adds one to found for the column, and adds one to changed only when the
			// rate differed.
			found.merge(column, 1, Integer::sum);
			if (isChanged) {
				changed.merge(column, 1, Integer::sum);
			}
		}

		public int getCounter(Column column) {
			return found.getOrDefault(column, 0);
		}

		public int getChangedCounter(Column column) {
			return changed.getOrDefault(column, 0);
		}
	}

	private final PersistentCurrencyConversion currencyConversion;
	private final List<RowValueHolder> rows = new ArrayList<>();
	/**
	 * Kept in insertion order; filled by buildDataMap and extended by store for data levels that
	 * occur only in rows.
	 */
	private final Map<TimeLevel, CurrencyRateCounter> counters = new LinkedHashMap<>();

	private CurrencyConversionImportDataContainer(@NotNull PersistentCurrencyConversion currencyConversion) {
		this.currencyConversion = currencyConversion;
	}

	/**
	 * One container per conversion (in the order given, each once) with its valid rows; every
	 * data level gets a counter.
	 */
	public static Iterable<CurrencyConversionImportDataContainer> buildDataMap(@NotNull List<RowValueHolder> rows,
			@NotNull Set<TimeLevel> timeLevels, @NotNull List<PersistentCurrencyConversion> conversions) {
		// Keyed by conversion, so a conversion listed twice gets one container at its first
		// position.
		Map<PersistentCurrencyConversion, CurrencyConversionImportDataContainer> containers = new LinkedHashMap<>();
		for (PersistentCurrencyConversion conversion : conversions) {
			CurrencyConversionImportDataContainer container = containers.computeIfAbsent(conversion, CurrencyConversionImportDataContainer::new);
			for (TimeLevel timeLevel : timeLevels) {
				// Null entries in the set get no counter.
				if (timeLevel != null) {
					container.counters.putIfAbsent(timeLevel, new CurrencyRateCounter());
				}
			}
		}
		for (RowValueHolder row : rows) {
			// Invalid rows and rows whose table is not among the given conversions are dropped;
			// each container keeps its rows in input order.
			if (row.isValid() && containers.containsKey(row.getExchangeRateTable())) {
				containers.get(row.getExchangeRateTable()).rows.add(row);
			}
		}
		return new ArrayList<>(containers.values());
	}

	public PersistentCurrencyConversion getCurrencyConversion() {
		return currencyConversion;
	}

	/** The counter of the data level; null where the import did not cover it. */
	@Nullable
	public CurrencyRateCounter getCurrencyRateCounter(@NotNull TimeLevel timeLevel) {
		return counters.get(timeLevel);
	}

	/** Stores the rates of the rows; a rate not given keeps the stored one. */
	public void store() {
		// Rows were valid when added, so data level, month and table are all resolved here.
		for (RowValueHolder row : rows) {
			TimeLevel timeLevel = row.getTimeLevel();
			Month month = row.getMonth();
			// The stored rates are read before writing, both to count changes and to fall back on
			// when the row gives no rate.
			double oldEnd = currencyConversion.getEndRate(timeLevel, month);
			double oldAverage = currencyConversion.getAverageRate(timeLevel, month);
			Double end = row.getRate(Column.ClosingExchangeRate);
			Double average = row.getRate(Column.AverageExchangeRate);
			// A year-to-date rate is taken only for actual data levels; for any other level it is
			// ignored and null is passed on.
			Double ytd = timeLevel instanceof ActualTimeLevel ? row.getRate(Column.YTDExchangeRate) : null;
			// Rows of a data level not passed to buildDataMap still get a counter here.
			CurrencyRateCounter counter = counters.computeIfAbsent(timeLevel, level -> new CurrencyRateCounter());
			if (end != null) {
				// The Double is unboxed, so the comparison is numeric: an imported 1.25 against a
				// stored 1.25 counts as found but not changed.
				counter.count(Column.ClosingExchangeRate, end != oldEnd);
			}
			if (average != null) {
				counter.count(Column.AverageExchangeRate, average != oldAverage);
			}
			if (ytd != null) {
				// Compared with the table's year-to-date rate for the row's month.
				counter.count(Column.YTDExchangeRate, ytd != currencyConversion.getYearToDateRate(month));
			}
			// A missing closing or average rate is written back as the old value, e.g. a row with
			// only an average rate of 1.1 writes the old closing rate together with 1.1.
			currencyConversion.setRatesForTimeLevelAndRecalculate(timeLevel, end != null ? end : oldEnd, average != null ? average : oldAverage,
					ytd, month);
		}
	}
}
