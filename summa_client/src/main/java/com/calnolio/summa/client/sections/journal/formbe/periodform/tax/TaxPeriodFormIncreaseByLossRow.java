/*
 * A read-only row showing, for each month, how much deductible losses increase the amount. It adds
 * up that month's stored values of every earnings-before-tax row in the block data and shows the
 * magnitude of the total when it is negative, and 0 otherwise. The label is fixed, no editors are
 * offered, and both setters return false.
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
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class TaxPeriodFormIncreaseByLossRow extends AbstractPeriodFormBlockRow {

    /**
     * The earnings rows are read straight from the block data, so their stored monthly values are
     * used, not the flagged FormValues that the row objects compute.
     */
    private final TaxPeriodFormBlockData blockData;

    public TaxPeriodFormIncreaseByLossRow(TaxPeriodFormBlockData blockData) {
        this.blockData = blockData;
    }

    @Override
    public Editor getParameterEditor(String paramName) {
        return null;
    }

    @Override
    public Object getParameter(String paramName, FormValueContext valueContext) {
        if  (Util.equals(paramName, "label")) {
            return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Erh\u00f6hung durch anrechenbare Verluste"));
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
        if (isYearMode) {
            return null;
        }
        long total = 0;
        // The sum is kept as a long; with no earnings rows it stays 0.
        for (int i = 0; i < blockData.getEarningsBeforeTaxRowCount(); i++) {
            total += blockData.getEarningsBeforeTaxRow(i).getValue(month);
        }
        // Rows of -300 and 100 give -200, and min(-200, 0) negated is 200; rows of 300 and -100
        // give 200, min gives 0, and the result is 0.
        total = -Math.min(total, 0);
        // The long total is scaled with the currency's decimal digits, like the other tax rows.
        return new FormValue(total, valueContext.getCurrencyDecimalDigits(), false, false);
    }

}
