/*
 * Supplies the read-only opening row of an interest block, showing a start value in plan cells and
 * the value holder's ledger value in account cells. The plan start value is read from blockData;
 * while it is still null, it is fetched from the ledger view value over the time level range and
 * written back into blockData, so later calls reuse it. For months after the first month of the
 * time level, the plan cell shows that start value plus the row data's value for the preceding
 * months. Value and parameter edits are refused.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.interest;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.StartPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.InterestPeriodFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

/**
 * Implementation of a start row (Anfangswerte row) for an interest period form block.
 *
 * Initial values for the start row is fetched from a start parameter. If the parameter value
 * could not be found, it is instead taken from the ledger, but only for the view period.
 *
 */
public class InterestPeriodFormBlockStartRow extends AbstractPeriodFormBlockRow {

    private final PeriodFormViewContext viewContext;
    private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
    private final InterestPeriodFormBlockData blockData;

    public InterestPeriodFormBlockStartRow(PeriodFormViewContext viewContext, AbstractPeriodFormBlockData.DefaultLongRowData rowData, InterestPeriodFormBlockData blockData) {
        // Row data is not handed to the base class, so this row reads it only through its own
        // rowData field.
        super(null);
        this.viewContext = viewContext;
        this.rowData = rowData;
        this.blockData = blockData;
    }

    @Override
    public RowFormat getRowFormat() {
        return new RowFormat(RowFormat.FORMAT_TYPE_UNDERLINED);
    }

    @Override
    public Editor getParameterEditor(String parameterName) {
        return null;
    }

    @Override
    public PeriodAggregator getAggregator() {
        // No model is passed, but doGetPeriodAggregator below ignores its argument and always
        // returns a StartPeriodAggregator for this row.
        return helperGetAggregator(null);
    }

    @Override
    public boolean setValue(FormValueContext context, Month month, boolean fromAccount, double decimalValue) {
        // Cell input is never accepted for plan or account cells; within this class the start
        // value changes only through loadPlanStartValue.
        return false;
    }

    @Override
    public Object getParameter(String name, FormValueContext context) {
        // Only the label parameter is answered; every other name yields null.
        if (Util.equals(name, "label")) {
            return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Periodenanfang"));
        }
        return null;
    }

    @Override
    public boolean setParameter(String name, Object value, FormValueContext context) {
        return false;
    }

    @Override
    public Editor getPeriodColumnEditor(boolean fromAccount) {
        return null;
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView model) {
        return new StartPeriodAggregator(this);
    }

    @Override
    protected FormValue doGetValue(FormValueContext context, Month month, boolean fromAccount) {
        if (fromAccount) {
            return getAccountFormValue(context, month);
        } else {
            // The first month of the time level anchors the running plan value.
            Month firstBlockMonth = viewContext.getTimeLevel().getTimeLevelMonthRange().getFirstMonth();
            FormValue formValue = getPlanStartFormValue(context);
            if (month.equals(firstBlockMonth)) {
                return formValue;
            }
            // A null start value leaves every later month empty as well; an UNDEFINED start value
            // is not null and so continues to the clone below.
            if (formValue == null) {
                return null;
            }
            // Example: a time level starting in January and a requested April give the range
            // January to March. With a start value of 100.00 and a range value of 25.50 from
            // rowData, the cell shows 125.50 and keeps the start value's decimals.
            MonthRange sumRange = PeriodFactory.createMonthRange(firstBlockMonth, month.createMonth(-1));
            double formValueValue = rowData.getDoubleValue(sumRange, formValue.getDecimals(), true);
            return formValue.clone(formValue.getValue() + formValueValue);
        }
    }

    private FormValue getPlanStartFormValue(FormValueContext context) {
        // Short-circuit: the ledger is queried only while no start value is stored, and a
        // successful load stores one, so the next call takes this branch directly.
        if (blockData.getPlanStartValue() != null ||
                loadPlanStartValue(context)) {
            // Unboxes the stored value and compares it with the ledger view value, which is 0 when
            // the context has no array; any difference flags the value as overridden.
            boolean isOverride = getAccountViewValue(context) != blockData.getPlanStartValue();
            return new FormValue(blockData.getPlanStartValue(), viewContext.getTransactionCurrency().getDecimalDigits(),false, false, isOverride);
        }
        // Reached when no value was stored and none could be loaded: without a value holder the
        // cell stays empty; with one, the ledger array was missing and the value is UNDEFINED.
        if (rowData.getValueHolder() == null) {
            return null;
        }
        return FormValue.UNDEFINED;
    }

    private FormValue getAccountFormValue(FormValueContext context, Month month) {
        IdentifiableView valueHolder = rowData.getValueHolder();
        if (valueHolder == null) {
            return null;
        }
        ValueArray valueArray = ((FormClientValueContext)context).getAccountValue(valueHolder, rowData.getProfitCenter(),
                rowData.getLegalEntityPartner(), true);
        // When the context has no array for this request, the cell gets the RECEIVING element
        // instead of a ledger element.
        if (valueArray == null) {
            return new FormValue(ValueElement.RECEIVING, true);
        }
        return new FormValue(new DefaultValueArrayElement((byte) 21, valueArray, month, true), true);
    }

    private long getAccountViewValue(FormValueContext context) {
        ValueArray valueArray = ((FormClientValueContext)context).getAccountValue(rowData.getValueHolder(), rowData.getProfitCenter(),
                rowData.getLegalEntityPartner(), false);
        if (valueArray == null) {
            // Because 0 is returned here when there is no array, a stored start value of 0 then
            // counts as not overridden.
            return 0;
        } else {
            return valueArray.getViewValue(context.getTimeLevelMonthRange(), (byte) 21);
        }
    }

    /**
     * Stores the ledger view value over the context's time level range as the plan start and
     * returns true; it returns false and stores nothing when there is no value holder or no array.
     */
    private boolean loadPlanStartValue(FormValueContext context) {
        if (rowData.getValueHolder() == null) {
            return false;
        }
        ValueArray valueArray = ((FormClientValueContext)context).getAccountValue(rowData.getValueHolder(),
                rowData.getProfitCenter(), rowData.getLegalEntityPartner(), false);
        if (valueArray == null) {
            return false;
        }
        blockData.setPlanStartValue(valueArray.getViewValue(context.getTimeLevelMonthRange(), (byte) 21));
        return true;
    }

}
