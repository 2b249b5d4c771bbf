/*
 * A read-only row whose monthly value is the total of the long values of a list of other rows. Its
 * parameters, including the label and profit center, are read and written through the extra-charge
 * row data passed to the constructor. Month values cannot be set, the label has no editor, and
 * asking for an account editor throws.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import java.util.List;

import ln.base_util.Util;

public class TaxPeriodFormFinalTaxRow extends AbstractPeriodFormBlockRow {

    private final List<? extends PeriodFormBlockRow> rows;
    /**
     * Holds only this row's parameters; doGetValue never reads values from it.
     */
    private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;

    public TaxPeriodFormFinalTaxRow(List<? extends PeriodFormBlockRow> rows, AbstractPeriodFormBlockData.DefaultDoubleRowData extraChargeRowData) {
        this.rows = rows;
        this.rowData = extraChargeRowData;
    }

    @Override
    public Editor getParameterEditor(String paramName) {
        if (Util.equals(paramName, "label")) {
            return null;
        } else if (Util.equals(paramName, "account")) {
            // The account parameter must not be offered for this row, since requesting its editor
            // throws IllegalStateException.
            throw new IllegalStateException("snh: TaxPeriod* never used. Use TaxNewPeriod*");
        } else if (Util.equals(paramName, "profitCenter")) {
            return ConsolidationEditor.UNIT_EDITOR;
        } else {
            return super.getParameterEditor(paramName);
        }
    }

    @Override
    public Object getParameter(String paramName, FormValueContext valueContext) {
        // Every parameter, including the label, comes from the row data's parameter data, unlike
        // the fixed labels of the other read-only rows.
        return super.helperGetParameter(paramName, rowData.getParameterData(), valueContext);
    }

    @Override
    public boolean setParameter(String paramId, Object objValue, FormValueContext valueContext) {
        // The value is wrapped in a PermittedValueFunction before it is stored; changing
        // parameters does not affect the computed amounts.
        return super.helperSetParameter(paramId, rowData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(objValue), valueContext);
    }

    @Override
    public RowFormat getRowFormat() {
        return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
    }

    @Override
    public PeriodAggregator getAggregator() {
        return helperGetAggregator(null);
    }

    @Override
    public boolean setValue(FormValueContext valueContext, Month month, boolean isYearMode, double value) {
        return false; // value cannot be set (calculable field)
    }

    @Override
    public Editor getPeriodColumnEditor(boolean isYearMode) {
        return null;// value cannot be set (calculable field)
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView periodEntity) {
        // Period totals add up the monthly values.
        return new SumPeriodAggregator(this);
    }

    @Override
    protected FormValue doGetValue(FormValueContext valueContext, Month month, boolean isYearMode) {
        if (isYearMode) {
            return null;
        }
        // The loop adds the long value of each listed row for the month; an empty list gives 0.
        long extraTaxAmount = 0;
        for (PeriodFormBlockRow row : this.rows) {
            extraTaxAmount += PeriodFormCalculator.getLongValue(row.getValue(valueContext, month, isYearMode));
        }
        // Unlike TaxPeriodFormEndRow, no flag is set for a negative total.
        return new FormValue(extraTaxAmount, valueContext.getCurrencyDecimalDigits(), false, false);
    }

}
