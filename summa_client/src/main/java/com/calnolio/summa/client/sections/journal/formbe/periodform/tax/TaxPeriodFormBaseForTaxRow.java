/*
 * Read-only total row that adds up a list of rows per month and floors the sum at zero, giving the
 * base on which tax is calculated. The block passes in the earnings rows and the negative
 * loss-offset row, so the result is earnings minus the usable carry-forward. It has no editors and
 * refuses writes.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxPeriodFormBaseForTaxRow extends AbstractPeriodFormBlockRow {

	private final List<AbstractPeriodFormBlockRow> baseRows;

	public TaxPeriodFormBaseForTaxRow(List<AbstractPeriodFormBlockRow> baseRows) {
		this.baseRows = baseRows;
	}

	@Override
	public Editor getParameterEditor(String parameterName) {
		return null;
	}

	@Override
	public Object getParameter(String parameterName, FormValueContext context) {
		if (Util.equals(parameterName, "label")) {
			return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Bemessungsgrundlage"));
		} else {
			return null;
		}
	}

	@Override
	public boolean setParameter(String parameterName, Object value, FormValueContext context) {
		return false;
	}

	@Override
	public RowFormat getRowFormat() {
		// Uses the sum format, unlike the other rows of the block, which use DEFAULT.
		return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
	}

	@Override
	public PeriodAggregator getAggregator() {
		return helperGetAggregator(null);
	}

	@Override
	public boolean setValue(FormValueContext context, Month month, boolean isQuarterlyViewActive, double newValue) {
		return false;
	}

	@Override
	public Editor getPeriodColumnEditor(boolean isQuarteryViewActive) {
		return null;
	}

	@Override
	protected PeriodAggregator doGetPeriodAggregator(IdentifiableView period) {
		return new SumPeriodAggregator(this);
	}

	@Override
	protected FormValue doGetValue(FormValueContext context, Month month, boolean isQuarterlyViewActive) { 
		// Like the other calculated rows, it yields no value in the quarterly view.
		if (isQuarterlyViewActive)
			return null;
		
		long result = 0;
		for (AbstractPeriodFormBlockRow row : baseRows) {
			// Each row contributes its value as a long through PeriodFormCalculator.getLongValue.
			result += PeriodFormCalculator.getLongValue(row.getValue(context, month, isQuarterlyViewActive));
		}
		// A negative base is not carried on. Earnings 1000 plus an offset of -400 gives 600, while
		// earnings -300 plus an offset of 0 gives -300, which becomes 0.
		result = Math.max(result, 0l);
		return new FormValue(result, context.getCurrencyDecimalDigits(), false, false);
	}

}
