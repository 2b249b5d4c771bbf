/*
 * Provides a total row over the rows supplied by an iterator, adding their values month by month
 * and choosing an aggregator that matches them. Sub-rows are looked up through the iterator on
 * every call, so the total follows changes to the block's rows. The row is read-only: no editors
 * and every write is rejected.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.EndPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.NoValuesAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class PeriodFormBlockSumRow extends AbstractPeriodFormBlockRow {
	/**
	 * Fixed German label shown in the label column regardless of the sub-rows.
	 */
	private static final UIName sumLabel = UIName.DE("Summe");

	private final FormBlockRow.FormBlockRowsIterator rowsIterator;

	public PeriodFormBlockSumRow(FormBlockRow.FormBlockRowsIterator rowsIterator) {
		this.rowsIterator = rowsIterator;
	}

	@Override
	public Editor getParameterEditor(String parameterName) {
		return null;
	}

	@Override
	public Object getParameter(String parameterName, FormValueContext context) {
		if (Util.equals(parameterName, "label")) {
			return DisplayDataFormatContextManager.toDisplayString((Data) sumLabel);
		}
		return null;
	}

	@Override
	public boolean setParameter(String parameterName, Object value, FormValueContext context) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowFormat getRowFormat() {
		return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
	}

	@Override
	public PeriodAggregator getAggregator() {
		// The first sub-row's aggregator class becomes the reference, and any differing class ends
		// the scan with no values. For example, sub-rows using Sum, Sum and End aggregators stop
		// at the third row.
		Class<?> aggregatorClass = null;
		for (int row = 0; row < rowsIterator.getRowCount(); ++row) {
			PeriodFormBlockRow subRow = (PeriodFormBlockRow) rowsIterator.getRow(row);
			if (aggregatorClass == null) {
				aggregatorClass = subRow.getAggregator().getClass();
			} else if (!aggregatorClass.equals(subRow.getAggregator().getClass())) {
				return new NoValuesAggregator();
			}
		}

		// An iterator with no rows leaves the class null and also yields no values.
		if (aggregatorClass == null || aggregatorClass.equals(NoValuesAggregator.class)) {
			return new NoValuesAggregator();
		} else if (aggregatorClass.equals(SumPeriodAggregator.class)) {
			// A new aggregator is built for this sum row instead of reusing a sub-row's instance.
			return new SumPeriodAggregator(this);
		} else if (aggregatorClass.equals(EndPeriodAggregator.class)) {
			return new EndPeriodAggregator(this);
		} else {
			// Any other aggregator class throws, so a new aggregator type has to be added to this
			// chain.
			throw new ClassCastException("Unknown AggregatorClasss: " + aggregatorClass);
		}
	}

	@Override
	public boolean setValue(FormValueContext context, Month month, boolean percentage, double value) {
		return false;
	}

	@Override
	public Editor getPeriodColumnEditor(boolean yearSum) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected FormValue doGetValue(FormValueContext context, Month month, boolean percentage) {
		// Rows returning null are skipped, so the result is null only when there are no rows or
		// every row is null. For example, values 3, null and 5 add up to 8.
		FormValue sum = null;
		for (int row = 0; row < rowsIterator.getRowCount(); ++row) {
			FormValue rowValue = ((PeriodFormBlockRow) rowsIterator.getRow(row)).getValue(context, month, percentage);
			if (rowValue == null) {
				continue;
			}

			if (sum == null) {
				sum = rowValue;
			} else {
				sum = sum.sum(rowValue);
			}
		}
		return sum;
	}

}
