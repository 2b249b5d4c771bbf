/*
 * Shows a read-only row of a dependent period form whose monthly value is the matching month of a
 * linked sum row multiplied by this row's own per-month factor. Parameters are read and written
 * through the row data's parameter data. The shared value comes from the account values of the
 * chosen value holder, taken through the client value context. Monthly cells cannot be edited:
 * setValue refuses every write and no column editor is offered, so values change only through the
 * sum row, the factors or the account.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.dependent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockSumRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_util.Util;

public class DependentPeriodFormResultRow extends AbstractPeriodFormBlockRow {
    private final AbstractPeriodFormBlockData.DefaultDoubleRowData rowData;
    /**
     * Supplies the base value for each month, which doGetValue scales by this row's factor for the
     * same month.
     */
    private final PeriodFormBlockSumRow sumRow;
    private final FormViewContext viewContext;

    public DependentPeriodFormResultRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rowData,
                                        PeriodFormBlockSumRow sumRow, FormViewContext viewContext) {
        super(null);
        this.rowData = rowData;
        this.sumRow = sumRow;
        this.viewContext = viewContext;
    }

    @Override
    public Editor getParameterEditor(String fieldName) {
        // The label gets no editor of its own here, so the base class never sees this field name.
        if (Util.equals(fieldName, "label"))
            return null;
        if (Util.equals(fieldName, "account")) {
            // The account editor offers the position models of the financial area's general ledger
            // and accepts only bookable accounts and positions, and a null value is allowed so the
            // account can be cleared.
            AccountSelectionFieldConfig fieldConfig = AccountSelectionFieldConfig.create(StatisticsUtil
                    .getAllPositionModelOIDsFor(viewContext.getFinancialArea().getGeneralLedgerOID(), true, true, false,
                            true, viewContext.getDetailPanelContext()), true, true);
            return new AccountPositionEditor(fieldConfig, AccountSelectionFieldValidatorFactory
                    .createBookableAccountsAndPositionsValidator(), /* allowNullValue = */ true);
        }
        return super.getParameterEditor(fieldName);
    }

    @Override
    public Object getParameter(String paramName, FormValueContext viewContext) {
        return helperGetParameter(paramName, rowData.getParameterData(), viewContext);
    }

    @Override
    public boolean setParameter(String paramName, Object value, FormValueContext viewContext) {
        return helperSetParameter(paramName, rowData.getParameterData(),
                new FormBEPermissionUtil.PermittedValueFunction(value), viewContext);
    }

    @Override
    public RowFormat getRowFormat() {
        return RowFormat.DEFAULT;
    }

    @Override
    public PeriodAggregator getAggregator() {
        // The aggregator is chosen from the row's value holder, which can be null when no account
        // is set.
        return helperGetAggregator(rowData.getValueHolder());
    }

    @Override
    public boolean setValue(FormValueContext context, Month month, boolean sharedValue, double value) {
        // Writes are always rejected because the value is derived and not entered.
        return false;
    }

    @Override
    public Editor getPeriodColumnEditor(boolean lastEntryColumn) {
        return null;
    }

    @Override
    protected FormValue doGetValue(FormValueContext context, Month month, boolean shared) {
        if (shared) {
            // The shared value is read from the account, accumulated unless the value holder is
            // updated periodically.
            return getAccountFormValue(context, month, /* historic = */ false,
                    /* accumulated = */ !PeriodFormCalculator.isPeriodicUpdate(rowData.getValueHolder()));
        } else {
            FormValue sumRowValue = sumRow.getValue(context, month, shared);
            // A missing or undefined sum value is passed on unchanged, so there is nothing to
            // multiply and no rounding happens.
            if (sumRowValue == null || sumRowValue.isUndefined())
                return sumRowValue;
            // Uses the currency's decimal digits unless a value holder is set, in which case its
            // own decimals win, with the currency digits as fallback.
            int decimals = context.getCurrencyDecimalDigits();
            if (rowData.getValueHolder() != null) {
                decimals = StatisticsUtil.getDecimals((TypeOwnerTreeDataNode) rowData.getValueHolder(),
                        context.getCurrencyDecimalDigits());
            }
            double factor = rowData.getValue(month);
            double value = sumRowValue.getValue();
            // Rounds half up to the chosen decimals, for example 200 times a factor of 0.15 at 2
            // decimals gives 3000 before rounding and 30.0 after dividing by 100.
            double result = 1d * Math.round(value * factor * Math.pow(10, decimals)) / Math.pow(10, decimals);
            // The changed flag mirrors whether the sum row's value is invalid, so that state
            // carries over to this derived value.
            return new FormValue(result, decimals, /* formatted = */ false, /* colorize = */ false,
                    /* changed = */ sumRowValue.isInvalid());
        }
    }

    AbstractPeriodFormBlockData.DefaultDoubleRowData getRowData() {
        return rowData;
    }

    private FormValue getAccountFormValue(FormValueContext context, Month month,
                                          boolean historic, boolean accumulated) {
        IdentifiableView node = rowData.getValueHolder();
        // Without an account there is no shared value at all, which is different from an undefined
        // one.
        if (node == null) {
            return null;
        }
        // The context must be the client implementation, otherwise the cast throws.
        FormClientValueContext clientCtx = (FormClientValueContext) context;
        ValueArray valueArray = clientCtx.getAccountValue(node, rowData.getProfitCenter(),
                rowData.getLegalEntityPartner(), /* mandatory = */ true);
        // When the account has no value array yet, a placeholder of the RECEIVING element is shown
        // instead.
        if (valueArray == null) {
            return new FormValue(ValueElement.RECEIVING, historic);
        } else if (accumulated) {
            DefaultValueArrayElement element = new DefaultValueArrayElement((byte) 25,
                    valueArray, month, /* permanent = */ true);
            return new FormValue(element, historic);
        } else {
            byte valueType = (byte) 23;
            DefaultValueArrayElement element = new DefaultValueArrayElement(valueType, valueArray, month,
                    /* permanent = */ true);
            return new FormValue(element, /* userEdit = */ historic);
        }
    }
}
