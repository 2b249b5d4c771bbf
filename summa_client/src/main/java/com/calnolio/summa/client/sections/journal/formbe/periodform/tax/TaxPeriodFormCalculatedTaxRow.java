/*
 * A read-only row that derives a monthly tax expense from another row. It multiplies the base
 * row's monthly value by a per-month rate held in its row data, rounds the product to the
 * currency's decimal digits and negates it. The label is fixed, no editors are offered, both
 * setters return false, and period totals use a SumPeriodAggregator.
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

public class TaxPeriodFormCalculatedTaxRow extends AbstractPeriodFormBlockRow {

    private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;
    /**
     * Supplies the amount the rate is applied to; null or undefined base values are passed through
     * unchanged.
     */
    private final TaxPeriodFormBaseForTaxRow baseRow;

    public TaxPeriodFormCalculatedTaxRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rowData, TaxPeriodFormBaseForTaxRow baseRow) {
        // The parent receives no row data; rowData is kept only in this class's own field.
        super(null);
        this.rowData = rowData;
        this.baseRow = baseRow;
    }

    @Override
    public Editor getParameterEditor(String paramName) {
        return null;
    }

    @Override
    public Object getParameter(String paramName, FormValueContext valueContext) {
        if (Util.equals(paramName, "label")) {
            return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Steueraufwand (berechnet)"));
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
        return RowFormat.DEFAULT;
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
        return new SumPeriodAggregator(this);
    }

    @Override
    protected FormValue doGetValue(FormValueContext valueContext, Month month, boolean isYearMode) {
        // In year mode no value is computed and null is returned.
        if (isYearMode) {
            return null;
        }
        FormValue base = baseRow.getValue(valueContext, month, isYearMode);
        // The rate is read per month, so different months can use different rates.
        double rate = rowData.getValue(month);
        // round to the currency decimal digits
        if (base == null || base.isUndefined()) {
            // The row then shows the same missing or undefined state as the base row instead of a
            // computed amount.
            return base;
        }
        // Math.round returns a long, so the multiplication by 1.0 makes the division a
        // floating-point one. Example with 2 digits: base 1234.567 and rate 0.3 give 370.3701;
        // times 100 is 37037.01, which rounds to 37037, and dividing by 100 yields 370.37.
        double taxAmount = Math.round(base.getValue() * rate * Math.pow(10.0, valueContext.getCurrencyDecimalDigits())) * 1.0
                / Math.pow(10.0, valueContext.getCurrencyDecimalDigits());
        // The amount is negated, so 370.37 is shown as -370.37; the base value's invalid flag is
        // carried over.
        return new FormValue(-taxAmount, valueContext.getCurrencyDecimalDigits(), false, false, base.isInvalid());
    }

}
