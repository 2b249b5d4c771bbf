/*
 * Adds up, per month, the values of a given list of input rows and shows the total as a read-only
 * row in sum format. In the block that builds it, the inputs are the base-for-tax account rows
 * followed by the accountable deficit row. Parameters cannot be set, and the only one answered is
 * the label. Year values are not computed, and a negative total is shown as zero.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.OneMonthPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

/**
 * Row displaying the sum of the BaseForTax rows for the tax calculation section of the tax journal
 * entry form.
 */
public class TaxNewPeriodFormBaseForTaxSumRow extends AbstractPeriodFormBlockRow {
    /**
     * The inputs are held by reference and read again on every doGetValue call, so the total
     * always reflects their current values.
     */
    private final List<? extends PeriodFormBlockRow> rows;
    private final PeriodFormViewContext viewContext;
    public TaxNewPeriodFormBaseForTaxSumRow(List<? extends PeriodFormBlockRow> rows, PeriodFormViewContext viewContext) {
        this.rows = rows;
        this.viewContext = viewContext;
    }

    @Override
    public Editor getParameterEditor(String key) {
        return null;
    }

    @Override
    public Object getParameter(String key, FormValueContext context) {
        // Only the "label" key yields a value, a localized display string; every other key gives
        // null.
        if (Util.equals(key, "label")) {
            return DisplayDataFormatContextManager.toDisplayString(
                    (Data) UIName.DE("Bemessungsgrundlage"));
        } else {
            return null;
        }
    }

    @Override
    public boolean setParameter(String key, Object value, FormValueContext context) {
        return false;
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
    public boolean setValue(FormValueContext context, Month month, boolean yearValue, double value) {
        return false; // cannot set a value directly in this row
    }

    @Override
    public Editor getPeriodColumnEditor(boolean yearValue) {
        return null;
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView periodView) {
        return new OneMonthPeriodAggregator(this, viewContext);
    }

    @Override
    protected FormValue doGetValue(FormValueContext context, Month month, boolean yearValue) {
        // Year requests get null instead of a FormValue, so callers must allow for a missing year
        // value in this row.
        if (yearValue) {
            return null; // no year value for this row
        }

        // Sum the values of all input rows
        long value = 0;
        for (PeriodFormBlockRow row : rows) {
            // Each input's value for the month is turned into a long by
            // PeriodFormCalculator.getLongValue and added; for example, inputs 500, 300 and -1000
            // give -200.
            value += PeriodFormCalculator.getLongValue(row.getValue(context, month, yearValue));
        }

        // A net negative base is clamped, so the -200 above is shown as 0.
        value = Math.max(value, 0); // ensure non-negative value
        return new FormValue(value, context.getCurrencyDecimalDigits(), false, false);
    }
}
