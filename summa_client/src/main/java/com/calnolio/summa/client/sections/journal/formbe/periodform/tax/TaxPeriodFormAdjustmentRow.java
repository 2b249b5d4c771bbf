/*
 * Editable monthly row backed by one DefaultLongRowData, used for the manual adjustment lines of
 * the tax block. Its label can be edited as a string and falls back to a fixed German default when
 * none is stored. Monthly values are read from and written to the row data in currency minor
 * digits, and periods are totalled by a SumPeriodAggregator.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxPeriodFormAdjustmentRow extends AbstractPeriodFormBlockRow {

	private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
	
	public TaxPeriodFormAdjustmentRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData) {
		super(rowData);
		this.rowData = rowData;
	}

	@Override
	public Editor getParameterEditor(String name) {
		if (Util.equals(name, "label"))
			return Editor.STRING_EDITOR;
		return null;
	}

	@Override
	public Object getParameter(String name, FormValueContext context) {
		if (Util.equals(name, "label")) {
			// A stored null label means none was set, so the default display name is shown without
			// being written back.
			if (rowData.getLabel() == null)
				return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("manuelle Anpassung"));
			else
				return rowData.getLabel();
		} else {
			return null;
		}
	}

	@Override
	public boolean setParameter(String name, Object value, FormValueContext context) {
		// Only the label parameter can be set; the result is whatever setLabel reports, and any
		// other name returns false without touching the data.
		return Util.equals(name, "label")
				&& rowData.setLabel((String) value);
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
		// Writes are refused in the quarterly view; monthly writes are stored using the context's
		// currency decimal digits.
		return !isQuarterlyViewActive && rowData.setDoubleValue(month, newValue, context.getCurrencyDecimalDigits());
	}

	
	@Override
	protected PeriodAggregator doGetPeriodAggregator(IdentifiableView view) {
		return new SumPeriodAggregator(this);
	}
	
	@Override
	protected FormValue doGetValue(FormValueContext context, Month month, boolean isQuarterlyViewActive) {
		if (isQuarterlyViewActive)
			return null;

		// Reads the stored monthly long directly, so this row never reports itself undefined or
		// invalid.
		return new FormValue(rowData.getValue(month), context.getCurrencyDecimalDigits(), false, false);
	}	
	
	/**
	 * Package-private so the block's remove button can find the row data and decide which
	 * adjustment list it belongs to.
	 */
	AbstractPeriodFormBlockData.DefaultLongRowData getRowData() {
		return rowData;
	}
}
