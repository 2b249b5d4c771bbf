/*
 * Computes the read-only calculated tax expense row of the tax block. Its monthly value is the
 * base-for-tax sum multiplied by that month's factor, rounded to the currency's decimal digits and
 * negated. The value is derived on each request from the sum row passed in. The label is fixed, no
 * editors are offered, and every parameter or value change is rejected.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.OneMonthPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

/**
 * Controls the behaviour of the row Steueraufwand (berechnet) within the block {@link TaxNewPeriodFormBlock}
 */
public class TaxNewPeriodFormCalculatedTaxRow extends AbstractPeriodFormBlockRow {

	/**
	 * Per-month factor that multiplies the sum row's value; doGetValue reads it by month.
	 */
	private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;

	/**
	 * Row whose monthly value is the base of the calculation.
	 */
	private final TaxNewPeriodFormBaseForTaxSumRow sumRow;
	
	private final PeriodFormViewContext viewContext;

	/**
	 * Creates a TaxNewPeriodFormCalculatedTaxRow for the given rowdata, sumRow and viewContext.
	 * 
	 * @param rowData The Row's rowdata.
	 * @param sumRow Basis for the data calculation.
	 * @param viewContext The viewContext.
	 */
	public TaxNewPeriodFormCalculatedTaxRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rowData, TaxNewPeriodFormBaseForTaxSumRow sumRow, PeriodFormViewContext viewContext) {
		super(null);
		this.rowData = rowData;
		this.sumRow = sumRow;
		this.viewContext = viewContext;
	}

	@Override
	public Editor getParameterEditor(String paramKey) {
		return null;
	}

	@Override
	public Object getParameter(String name, FormValueContext value) {
		if (Util.equals(name, "label")) {
			return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Steueraufwand (berechnet)"));
		}
		return null;
	}

	@Override
	public boolean setParameter(String name, Object value, FormValueContext row) {
		return false;
	}

	@Override
	public RowFormat getRowFormat() {
		return RowFormat.DEFAULT;
	}

	@Override
	public PeriodAggregator getAggregator() {
		return helperGetAggregator(null);
	}

	@Override
	public boolean setValue(FormValueContext value, Month month, boolean isCompleteYear, double formattedValue) {
		return false;
	}

	@Override
	public Editor getPeriodColumnEditor(boolean isYearColumn) {
		return null;
	}

	@Override
	protected PeriodAggregator doGetPeriodAggregator(IdentifiableView valueHolder) {
		return new OneMonthPeriodAggregator(this, viewContext);
	}

	@Override
	protected FormValue doGetValue(FormValueContext periodFormBlock, Month month, boolean isCompleteYear) {
		// The year column stays empty because the calculation is defined only per month.
		if(isCompleteYear)
			return null;

		FormValue sumRowValue = this.sumRow.getValue(periodFormBlock, month, isCompleteYear);
		double percent = this.rowData.getValue(month);
		// A missing or undefined sum is passed back unchanged, so this row shows the same state as
		// its base instead of a computed number.
		if(null == sumRowValue || sumRowValue.isUndefined())
			return sumRowValue;
		
		// Scaling by ten to the power of the currency digits before Math.round rounds to the
		// currency's smallest unit. For example, with a sum of 1234.56, a factor of 0.15 and two
		// digits, 185.184 becomes 18518.4, rounds to 18518 and is scaled back to 185.18.
		double unroundedResult = sumRowValue.getValue();
		unroundedResult *= percent;
		unroundedResult *= Math.pow(10.0, periodFormBlock.getCurrencyDecimalDigits());
		long roundedResult = Math.round(unroundedResult);
		double result = (double)roundedResult;
		result /= Math.pow(10.0, periodFormBlock.getCurrencyDecimalDigits());
		
		// The result is negated, so a positive base yields a negative expense (-185.18 in the
		// example). The invalid flag of the sum value is carried over.
		return new FormValue(-result, periodFormBlock.getCurrencyDecimalDigits(), false, false, sumRowValue.isInvalid());
	}
}
