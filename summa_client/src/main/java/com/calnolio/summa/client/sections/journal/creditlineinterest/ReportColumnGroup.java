/*
 * Holds one group of report columns for the monthly interest table. storeValues caches the cells a
 * subclass computes per month. addColumns decides which columns to show and adds their headers,
 * and addRowValues writes each month's visible cells into a row. Cell lists are indexed like
 * columnSpecs. A column is shown only if some month has a non-empty cell, or if it is a sum column
 * in a group with another visible column. Subclasses feed a running total through accumulate and
 * read it back with takeAccumulated.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Each implementation wraps a group of columns of the report table.
 */
abstract class ReportColumnGroup<T extends ValueCell> {
	private final byte columnType;
	private final UIText groupTitle;
	private final List<ColumnSpec> columnSpecs;
	private final boolean showSums;
	private final int digits;
	/**
	 * One cell list per month; index i belongs to columnSpecs entry i.
	 */
	private final Map<Month, List<T>> valuesByMonth = new HashMap<>();
	/**
	 * Starts all true and is only cleared by updateEmptyFlags, so hasData reports false until
	 * addColumns has run.
	 */
	private final boolean[] columnEmpty;
	private final Accumulator accumulator = new Accumulator();
	private int visibleColumnCount = 0;
	private final Set<Month> allowedMonths;


	ReportColumnGroup(final byte columnType,
					  final List<ColumnSpec> columnSpecs,
					  final boolean showSums,
					  final int digits,
					  final Set<Month> allowedMonths) {
		// The package-visible constructor always uses UIText.NIL as group title and an
		// unmodifiable view of allowedMonths.
		this(columnType, UIText.NIL, columnSpecs, showSums, digits, Collections.unmodifiableSet(allowedMonths));
	}

	private ReportColumnGroup(final byte columnType,
							  @NotNull final UIText groupTitle,
							  final List<ColumnSpec> columnSpecs,
							  final boolean showSums,
							  final int digits,
							  final Set<Month> allowedMonths) {
		this.columnType = columnType;
		this.groupTitle = groupTitle;
		this.columnSpecs = columnSpecs;
		this.showSums = showSums;
		this.digits = digits;
		this.columnEmpty = new boolean[columnSpecs.size()];
		for (int i = 0; i < columnEmpty.length; i++) {
			columnEmpty[i] = true;
		}
		this.allowedMonths = allowedMonths;
	}

	final static class ColumnSpec {
		final Data header;
		final boolean sumEnabled;
		final boolean sumColumn;

		ColumnSpec(@NotNull Data header, boolean sumEnabled, boolean sumColumn) {
			this.header = header;
			this.sumEnabled = sumEnabled;
			this.sumColumn = sumColumn;
		}

		@NotNull
		public Data getHeader() {
			return this.header;
		}

		public boolean isSumEnabled() {
			return this.sumEnabled;
		}

		public boolean isSumColumn() {
			return this.sumColumn;
		}
	}

	void storeValues(Month month, CreditLineInterestBECalculationResult calculationResult) {
		// A repeated month replaces its earlier cells, but accumulate has already added its values
		// to the running total again.
		valuesByMonth.put(month, computeValues(month, calculationResult));
	}

	abstract List<T> computeValues(Month month, CreditLineInterestBECalculationResult calculationResult);

	void addColumns(SimpleTableReport report) {
		updateEmptyFlags();
		boolean firstVisibleColumnAdded = false;
		for (int i = 0; i < columnSpecs.size(); i++) {
			if (columnEmpty[i]) {
				// this column is completely empty - don't show it in the report
				continue;
			}
			ColumnSpec columnSpec = columnSpecs.get(i);
			if (!firstVisibleColumnAdded) {
				final Data[] headers = groupTitle == null
						? new Data[]{columnSpec.getHeader()}
						: new Data[]{(Data) groupTitle, columnSpec.getHeader()};

				// The first visible column gets the group title and the visible column count, so
				// updateEmptyFlags must run first, as above.
				report.addColumn(columnType, headers, new int[]{visibleColumnCount, 1}, false, columnSpec.isSumEnabled());
				firstVisibleColumnAdded = true;
			} else {
				report.addColumn(columnType, new Data[]{(Data) Text.NIL, columnSpec.getHeader()}, showSums, columnSpec.isSumEnabled());
			}
		}
	}

	void addRowValues(SimpleTableReport.Row row, Month month) {
		final List<T> values = valuesByMonth.get(month);
		// Empty columns are skipped here as in addColumns, so each row gets as many values as
		// headers were added.
		for (int i = 0; i < values.size(); i++) {
			if (columnEmpty[i]) {
				// no need to add those
				continue;
			}
			final T value = values.get(i);
			if (value.isHyperLink()) {
				row.addValue(value.getValue(), Symbol.NIL, value.getReference(), true, value.getToolTipText());
			} else {
				row.addValue(value.getValue());
			}
			row.setHighlightRed(!value.isValid());
		}
	}

	boolean hasData() {
		for (boolean columnEmpty1 : columnEmpty) {
			if (!columnEmpty1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if interest calculation in this month column is allowed.
	 *
	 * @param month the month
	 */

	boolean isMonthAllowed(final Month month) {
		// True exactly when the month is not in allowedMonths. The subclasses pass the result as
		// the cell's valid flag, and addRowValues highlights in red any cell whose flag is false.
		return !allowedMonths.contains(month);
	}

	FormattedNumber accumulate(final long value) {
		accumulator.inc(value);
		return new FormattedNumber(value, digits, false);
	}

	FormattedNumber percentValue(double rate) {
		return new PercentageNumber(rate, digits, false);
	}

	/**
	 * Returns the total of all values passed to accumulate since the last call, then resets it to
	 * zero.
	 */
	FormattedNumber takeAccumulated() {
		FormattedNumber acc = new FormattedNumber(accumulator.getAcc(), digits, false);
		accumulator.clear();
		return acc;
	}

	private void updateEmptyFlags() {
		// go through all months and check whether each column is empty
		for (List<? extends ValueCell> cells : valuesByMonth.values()) {
			for (int i = 0; i < cells.size(); i++) {
				ValueCell cell = cells.get(i);
				if (cell != null) {
					// Null cells leave a column's flag unchanged. A column stays empty only if
					// every stored cell in it is empty.
					columnEmpty[i] = columnEmpty[i] && cell.isEmpty();
				}
			}
		}
		for (boolean empty : columnEmpty) {
			if (!empty) visibleColumnCount++;
		}
		// if there is at least one non-empty column, any empty sum column becomes non-empty and increases the visible column count
		for (int i = 0; i < columnSpecs.size(); i++) {
			final ColumnSpec columnSpec = columnSpecs.get(i);
			if (columnSpec.isSumColumn() && columnEmpty[i] && visibleColumnCount > 0) {
				columnEmpty[i] = false;
				visibleColumnCount++;
			}
		}
	}

	private static final class Accumulator {
		long total;

		public void inc(final long value) {
			total += value;
		}

		public long getAcc() {
			return total;
		}

		public void clear() {
			total = 0;
		}
	}

}
