/*
 * A read-only closing-balance row: for each month it adds up the long values of a list of other
 * rows and flags a negative total. Its label is fixed, it offers no editors, and both setters
 * return false. It is aggregated with an EndPeriodAggregator, whereas the other rows in this
 * package use a SumPeriodAggregator.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.EndPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxPeriodFormEndRow extends AbstractPeriodFormBlockRow {

    /**
     * The rows whose monthly values are added; the list is held by reference, so rows added to it
     * later are included.
     */
    private final List<? extends PeriodFormBlockRow> rows;

    public TaxPeriodFormEndRow(List<? extends PeriodFormBlockRow> rows) {
        this.rows = rows;
    }

    @Override
    public Editor getParameterEditor(String paramName) {
        return null;
    }

    @Override
    public Object getParameter(String paramName, FormValueContext valueContext) {
        if (Util.equals(paramName, "label")) {
            return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Endbestand"));
        } else {
            return null;
        }
    }

    @Override
    public boolean setParameter(String paramId, Object objValue, FormValueContext valueContext) {
        return false;// parameters cannot be set
    }

    @Override
    public RowFormat getRowFormat() {
        // Formatted as a sum row, like TaxPeriodFormFinalTaxRow.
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
        return new EndPeriodAggregator(this);
    }

    @Override
    protected FormValue doGetValue(FormValueContext valueContext, Month month, boolean isYearMode) {
        if (isYearMode) {
            return null;
        }
        // Each row's value is converted with PeriodFormCalculator.getLongValue and added as a
        // long; an empty list gives 0.
        long sum = 0;
        for (PeriodFormBlockRow row : rows) {
            FormValue value = row.getValue(valueContext, month, isYearMode);
            sum += PeriodFormCalculator.getLongValue(value);
        }
        // The last flag is set only for a negative total: rows of 500 and -800 give -300 and are
        // flagged, while a total of 0 is not.
        return new FormValue(sum, valueContext.getCurrencyDecimalDigits(), false, false, sum < 0);
    }

}
