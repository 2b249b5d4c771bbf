/*
 * A read-only row that shows, for each month, the credit balance at the end of the period,
 * labelled "Periodenende". Its value is the start row's value plus the diff row's value, computed
 * whenever it is asked for, and it stores no data of its own. It offers no editors, every setter
 * returns false, and its periods are aggregated with an EndPeriodAggregator.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.interest;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.EndPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class InterestPeriodFormBlockEndRow extends AbstractPeriodFormBlockRow {
    private final InterestPeriodFormBlockDiffRow diffRow;
    private final InterestPeriodFormBlockStartRow startRow;

    public InterestPeriodFormBlockEndRow(InterestPeriodFormBlockDiffRow diffRow, InterestPeriodFormBlockStartRow startRow) {
        // No row data: every value is computed from the two rows passed in.
        super(null);
        this.diffRow = diffRow;
        this.startRow = startRow;
    }

    @Override
    public RowFormat getRowFormat() {
        // Formatted as a sum row, setting it apart from the start and diff rows above it.
        return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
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
        return null;
    }
    
    @Override
    public boolean setValue(FormValueContext fvc, Month month, boolean percentage, double value) {
        return false;
    }
    
    @Override
    public Object getParameter(String paramName, FormValueContext fvc) {
        if (Util.equals(paramName, "label")) {
            // The label is the only parameter. Every other name yields null.
            return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Periodenende"));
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
        // Periods go to an EndPeriodAggregator, whereas the diff row's periods are summed.
        return new EndPeriodAggregator(this);
    }

    @Override
    protected FormValue doGetValue(FormValueContext fvc, Month month, boolean percentage) {
        FormValue startValue = startRow.getValue(fvc, month, percentage);
        FormValue diffValue = diffRow.getValue(fvc, month, percentage);
          
        // A missing side is treated as absent, not as zero. For example, start 10000 and diff
        // -2000 give 8000, a null start gives just the diff value, and when both are null the
        // result is null.
        if (startValue == null) {
            return diffValue;
        } else if (diffValue == null) {
            return startValue;
        } else {
            return startValue.sum(diffValue);
        }
    }
}
