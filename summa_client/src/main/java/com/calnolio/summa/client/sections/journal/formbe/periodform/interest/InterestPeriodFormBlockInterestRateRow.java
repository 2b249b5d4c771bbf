/*
 * Holds the editable interest rate for each month, stored as doubles in DefaultDoubleRowData and
 * labelled "Zinssatz". Only the absolute column has values and an editor, while the percentage
 * column is always empty and cannot be written. Periods are aggregated with a
 * PercentagePeriodAggregator. The same rate data is read by the interest value row to compute the
 * monthly interest.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.interest;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PercentagePeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class InterestPeriodFormBlockInterestRateRow extends AbstractPeriodFormBlockRow {

    private final AbstractPeriodFormBlockData.DefaultDoubleRowData rateData;

    public InterestPeriodFormBlockInterestRateRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rateData) {
        super(rateData);
        this.rateData = rateData;
    }

    @Override
    public RowFormat getRowFormat() {
        return new RowFormat(RowFormat.FORMAT_TYPE_DEFAULT);
    }
    
    @Override
    public Editor getParameterEditor(String paramName) {
        return null;
    }
    
    @Override
    public PeriodAggregator getAggregator() {
        return helperGetAggregator(null);
    }

    @Override
    public Editor getPeriodColumnEditor(boolean percentage) {
        // Only the absolute column can be edited, through a ValueEditor.
        return percentage ? null : new ValueEditor(true);
    }
    
    @Override
    public boolean setValue(FormValueContext fvc, Month month, boolean percentage, double value) {
        // Short-circuits, so a percentage-column edit never reaches the rate data and returns
        // false.
        return !percentage && rateData.setValue(month, value);
    }
    
    @Override
    public Object getParameter(String paramName, FormValueContext fvc) {
        if (Util.equals(paramName, "label")) {
            return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Zinssatz"));
        } else {
            return null;
        }
    }

    @Override
    public boolean setParameter(String paramName, Object paramValue, FormValueContext fvc) {
        return false;
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView identifiable) {
        // The rate is aggregated as a percentage over periods instead of being summed like an
        // amount.
        return new PercentagePeriodAggregator(this, null, true);
    }

    @Override
    protected FormValue doGetValue(FormValueContext fvc, Month month, boolean percentage) {
        // Shown with four decimal digits, for example 0.0525, instead of the currency's digits
        // used by the amount rows.
        return percentage ? null : new FormValue(rateData.getValue(month), 4, true, false);
    }
}
