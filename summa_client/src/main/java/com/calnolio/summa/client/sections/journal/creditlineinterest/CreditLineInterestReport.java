/*
 * Builds the monthly credit line interest table. Column groups are registered first. Then
 * addResult stores one value list per group for every month of the requested range. fillReport
 * then writes a period column, one row per stored month and an optional sum row. Each group
 * decides itself which of its columns appear.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

class CreditLineInterestReport {
	private final List<ReportColumnGroup> columns = new ArrayList<>();
	private final List<Month> months = new ArrayList<>();
	private final MonthRange monthRange;

	CreditLineInterestReport(MonthRange requestedMonthRange) {
		this.monthRange = requestedMonthRange;
	}

	public void fillReport(SimpleTableReport report, boolean showSums) {
		report.addColumn((byte) 2, new Data[]{(Data) UIText.DE("Periode")}, true);
		for (ReportColumnGroup column : columns) {
			column.addColumns(report);
		}
		for (Month month : months) {
			final SimpleTableReport.Row row = report.addRow();
			if (month.before(monthRange.getFirstMonth()) || month.after(monthRange.getLastMonth())) {
				row.setFaded(true);
			}
			row.addValue(month.getLongNumericName());
			for (ReportColumnGroup column : columns) {
				column.addRowValues(row, month);
			}
		}
		if (showSums) {
			report.addSumRow();
		}
	}

	/**
	 * Reads the groups' empty flags. These are only computed while fillReport calls addColumns, so
	 * before that every group still reports no data.
	 */
	public boolean isDataPresent() {
		for (ReportColumnGroup column : columns) {
			if (column.hasData()) {
				return true;
			}
		}
		return false;
	}

	void addColumn(ReportColumnGroup column) {
		columns.add(column);
	}

	/**
	 * Only groups added before this call are filled. A group added later has no values for these
	 * months, and its addRowValues would find none.
	 */
	void addResult(CreditLineInterestBECalculationResult calculationResult) {
		for (Iterator iterator = monthRange.iterator(); iterator.hasNext();) {
			final Month month = (Month) iterator.next();
			months.add(month);
			for (ReportColumnGroup column : columns) {
				column.storeValues(month, calculationResult);
			}
		}
	}
}
