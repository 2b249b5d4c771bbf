/*
 * Shows and edits the tax rate of the tax block, which can be read and set in only one month per
 * financial year: the month before the year's first month. All other months and the year column
 * show nothing and reject input. The label is fixed, no parameters can be edited, and the value is
 * shown with four decimal digits through a percentage aggregator.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PercentagePeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

/**
 * Controls the behaviour of the row that displays the % rate for the block {@link TaxNewPeriodFormBlock}
 */
public class TaxNewPeriodFormPercentageRow extends AbstractPeriodFormBlockRow {

	/**
	 * Stores the rate per month; the same object is passed to the base class and exposed through
	 * getRowData.
	 */
	private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;
	
	public TaxNewPeriodFormPercentageRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rowData) {
		super(rowData);
		this.rowData = rowData;
	}

	@Override
	public Editor getParameterEditor(String paramKey) {
		return null;
	}

	@Override
	public Object getParameter(String name, FormValueContext value) {
		if (Util.equals(name, "label")) {
			return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Steuersatz"));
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
		FinancialAreaTreeDataNode fiaNode = ConsolidatableElementClientUtil.getFinancialArea(value.getFinancialAreaOID());
		// The financial area is looked up by its OID, and the assertion states that it must exist
		// before its first month is read.
		assert null != fiaNode;
		// The edit month is the one before the financial year's first month, wrapping from 0 to
		// 12. A year starting in January is edited in December, and one starting in April is
		// edited in March.
		int firstFiaMonth =  fiaNode.getFirstMonthOfFinancialYear()-1;
		if(0 == firstFiaMonth) {
			firstFiaMonth = 12;
		}
		// Input for the year column or any other month is rejected, so each financial year keeps
		// one rate entry.
		if(isCompleteYear || month.getMonthOfYear() != firstFiaMonth) {
			return false;
		}
		return this.rowData.setValue(month, formattedValue);
	}

	@Override
	public Editor getPeriodColumnEditor(boolean isYearColumn) {
		// Only month cells get a value editor; the year column is not editable.
		return ((isYearColumn) ? null : new ValueEditor(true));
	}

	@Override
	protected PeriodAggregator doGetPeriodAggregator(IdentifiableView valueHolder) {
		return new PercentagePeriodAggregator(this, null, true);
	}

	@Override
	protected FormValue doGetValue(FormValueContext value, Month month, boolean isCompleteYear) {
		// Applies the same month rule as setValue, but uses the tree node already held by the
		// context, so the only visible cell is the editable one.
		int firstFiaMonth =  value.getFinancialAreaTreeDataNode().getFirstMonthOfFinancialYear()-1;
		if(0 == firstFiaMonth) {
			firstFiaMonth = 12;
		}
		if(isCompleteYear || month.getMonthOfYear() != firstFiaMonth) {
			return null;
		}
		// The rate is shown with four decimal digits.
		return new FormValue(this.rowData.getValue(month), 4, true, false, false);
	}

	public AbstractPeriodFormBlockData.DefaultDoubleRowData getRowData() {
		return rowData;
	}
}
