/*
 * Computes, for each month, a negative amount equal to how much of the loss carry-forward can be
 * set against earnings. It sums the loss-carry rows and the earnings rows, takes the smaller of
 * the two totals, clamps that at zero and negates it. The row is read-only: it offers no editors
 * and refuses every write. The earnings rows arrive after construction through
 * setEarningsBeforeTaxRows, and that call must come before any value is requested.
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
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class TaxPeriodFormAccountableDeficitRow extends AbstractPeriodFormBlockRow {

	private final List<? extends PeriodFormBlockRow> lossCarryRows;
	/**
	 * Not final because the block creates the earnings rows only after this row exists. doGetValue
	 * iterates this list, so it has to be set before the first value is read.
	 */
	private List<? extends PeriodFormBlockRow> earningsRows;
	private final UIName label;
	
	public TaxPeriodFormAccountableDeficitRow(List<? extends PeriodFormBlockRow> lossCarryRows,
			@NotNull UIName label) {
		this.label = label;
		this.lossCarryRows = lossCarryRows;
	}

	public void setEarningsBeforeTaxRows(List<? extends PeriodFormBlockRow> earningsRows) {
		this.earningsRows = earningsRows;
	}

	@Override
	public Editor getParameterEditor(String parameterName) {
		return null;
	}

	@Override
	public Object getParameter(String parameterName, FormValueContext context) {
		if (Util.equals(parameterName, "label")) {
			return DisplayDataFormatContextManager.toDisplayString((Data) label);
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
		return RowFormat.DEFAULT;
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
		// Only monthly values are computed here, so the quarterly view gets no value.
		if (isQuarterlyViewActive)
			return null;
		
		// The flags gather state across every source row in both loops, so one undefined or
		// invalid source affects the whole result.
		boolean isUndefined = false, isInvalid = false;
		long carryOver = 0;
		for (PeriodFormBlockRow row : lossCarryRows) {
			FormValue value = row.getValue(context, month, isQuarterlyViewActive);
			carryOver += PeriodFormCalculator.getLongValue(value);
			isInvalid = isInvalid || value.isInvalid();
			isUndefined = isUndefined || value.isUndefined();
		}
		
		long statedEarnings = 0;
		for (PeriodFormBlockRow row : earningsRows) {
			FormValue value = row.getValue(context, month, isQuarterlyViewActive);
			statedEarnings += PeriodFormCalculator.getLongValue(value);
			isInvalid = isInvalid || value.isInvalid();
			isUndefined = isUndefined || value.isUndefined();
		}
		
		// The offset can never exceed either side, and negative earnings give no offset. For
		// carry-over 500 and earnings 300 the result is -300; for 500 and 800 it is -500; for 500
		// and -200 it is 0.
		long deficitDelta = -Math.max(0l, Math.min(carryOver, statedEarnings));
		
		// An undefined source outranks an invalid one and yields UNDEFINED without a number.
		if (isUndefined)
			return FormValue.UNDEFINED;
		// An invalid source still gives a number, but the result is marked invalid.
		return new FormValue(deficitDelta, context.getCurrencyDecimalDigits(), false, false, isInvalid);
	}

}
