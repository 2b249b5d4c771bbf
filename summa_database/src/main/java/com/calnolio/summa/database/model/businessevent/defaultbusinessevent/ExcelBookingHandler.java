package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ln.base_data.text.Name;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the values of an Excel booking (a DataProvider) into a default business event generator
 * of one block. Each column books a period: the month of its day, or the quarter, trimester,
 * semester or year holding that day (calendar or financial year of the financial area). A value
 * of a longer period is spread evenly over its months, the remainder of the division going to
 * the last months, so the months add up to the value. The first auto-complete row books what
 * balances the other rows in each month.
 */
public final class ExcelBookingHandler {

	private ExcelBookingHandler() {
	}

	@NotNull
	public static DefaultBusinessEventGenerator convertToDefaultBEGenerator(@NotNull DataProvider provider)
			throws ImportParseException {
		FinancialArea financialArea = provider.getFinancialArea();
		DefaultBusinessEventGenerator generator = new DefaultBusinessEventGenerator(provider.getValuationLevelDelta(),
				provider.getCancelBookingOption(), Name.safeValueOf(provider.getName()), financialArea,
				provider.getTimeLevel(), DefaultBEType.EXCEL_PLANNNING, provider.getTransactionCurrency(), null);

		DeviantYear financialYear = DeviantYear.getDeviantYear(financialArea.getFirstMonthOfFinancialYear());
		List<MonthRange> columnRanges = new ArrayList<>();
		TreeSet<Month> months = new TreeSet<>();
		for (int column = 0; column < provider.getColumnCount(); column++) {
			MonthRange range = toMonthRange(provider.getDay(column), provider.getPeriodicity(column), financialYear);
			columnRanges.add(range);
			for (Month month : range) {
				months.add(month);
			}
		}
		List<BookingMonthContainer> monthContainers = new ArrayList<>();
		Map<Month, Integer> monthIndices = new HashMap<>();
		for (Month month : months) {
			monthIndices.put(month, monthContainers.size());
			monthContainers.add(new BookingMonthContainer(month));
		}
		GeneratedBlock block = generator.createEmptyNewBlock(Name.safeValueOf(provider.getExcelSheetName()), monthContainers);

		long[] balance = new long[monthContainers.size()];
		int autoCompleteRow = -1;
		for (int row = 0; row < provider.getRowCount(); row++) {
			Account account = provider.getAccount(row);
			if (account == null) {
				continue;
			}
			if (provider.isAutoComplete(row)) {
				if (autoCompleteRow < 0) {
					autoCompleteRow = row;
				}
				continue;
			}
			// One booking row per transaction type: the row's own, else that of each column.
			TransactionType rowType = provider.getRowTransactionType(row);
			Map<TransactionType, long[]> valuesByType = new LinkedHashMap<>();
			for (int column = 0; column < columnRanges.size(); column++) {
				long value = provider.getValue(column, row);
				if (value == 0) {
					continue;
				}
				TransactionType type = rowType != null ? rowType : provider.getColumnTransactionType(column);
				long[] values = valuesByType.computeIfAbsent(type, t -> new long[monthContainers.size()]);
				spread(value, columnRanges.get(column), monthIndices, values);
			}
			for (Map.Entry<TransactionType, long[]> entry : valuesByType.entrySet()) {
				addRow(block, provider, row, account, entry.getKey(), entry.getValue());
				for (int i = 0; i < balance.length; i++) {
					balance[i] += entry.getValue()[i];
				}
			}
		}
		if (autoCompleteRow >= 0) {
			long[] values = new long[balance.length];
			for (int i = 0; i < balance.length; i++) {
				values[i] = -balance[i];
			}
			addRow(block, provider, autoCompleteRow, provider.getAccount(autoCompleteRow),
					provider.getRowTransactionType(autoCompleteRow), values);
		}
		return generator;
	}

	/** The months a column books: those of the period of the periodicity (ExcelContainer.PERIODICITY_) holding the day. */
	@NotNull
	static MonthRange toMonthRange(@NotNull Date day, int periodicity, @NotNull DeviantYear financialYear) {
		Month month = Month.create(day.getYear(), day.getMonth());
		DeviantYear calendarYear = DeviantYear.calendarYear;
		switch (periodicity) {
			case 2:
				return calendarYear.getQuarterPeriodicity().convertPeriod(month.toMonthRange());
			case 3:
				return calendarYear.getTrimesterPeriodicity().convertPeriod(month.toMonthRange());
			case 4:
				return calendarYear.getSemesterPeriodicity().convertPeriod(month.toMonthRange());
			case 5:
				return calendarYear.getYearPeriodicity().convertPeriod(month.toMonthRange());
			case 6:
				return financialYear.getPeriodicity(Periodicity.QUARTER).convertPeriod(month.toMonthRange());
			case 7:
				return financialYear.getPeriodicity(Periodicity.TRIMESTER).convertPeriod(month.toMonthRange());
			case 8:
				return financialYear.getPeriodicity(Periodicity.SEMESTER).convertPeriod(month.toMonthRange());
			case 9:
				return financialYear.getPeriodicity(Periodicity.YEAR).convertPeriod(month.toMonthRange());
			default:
				return month.toMonthRange();
		}
	}

	/** Adds the value spread evenly over the range's months; e.g. 10 over three months gives 3, 3, 4. */
	private static void spread(long value, MonthRange range, Map<Month, Integer> monthIndices, long[] values) {
		int count = range.getMonthCount();
		for (int i = 0; i < count; i++) {
			long share = value * (i + 1) / count - value * i / count;
			values[monthIndices.get(range.getMonthAt(i))] += share;
		}
	}

	private static void addRow(GeneratedBlock block, DataProvider provider, int row, Account account,
			@Nullable TransactionType transactionType, long[] values) throws ImportParseException {
		GeneratedBlock.BookingRowParameter parameter = block.createParameterForBookingRowCreation()
				.initialize(DefaultBusinessEvent.getPositionModelOID(account), account)
				.setProfitCenter(provider.getRowProfitCenter(row))
				.setTransactionType(transactionType)
				.setLegalEntityPartnerItem(provider.getLegalEntityPartner(row))
				.setRowDescription(provider.getBookingText(row));
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0) {
				parameter.addBookingValue(i, values[i]);
			}
		}
		block.addBookingRow(parameter);
	}
}
