/*
 * Holds a source row of a dependent period form whose per-month values are stored in the row data
 * and taken from the selected account. When a value is first needed, every month of the current
 * time level range that has no stored value is filled from the account values. Values that are
 * already stored are never overwritten. Changing any parameter clears the stored values, so the
 * next read fills them again from the new account, profit center or partner. A non-shared value is
 * marked as changed when it differs from the account's value, and cells cannot be edited directly.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.dependent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class DependentPeriodFormSourceRow extends AbstractPeriodFormBlockRow {

    /**
     * Per-month values; copyAccountValues writes into it while values are being read, and
     * setParameter empties it.
     */
    private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
    /**
     * Provides the time level whose month range decides which months must have a value.
     */
    private final PeriodFormViewContext periodViewContext;
    private final FormViewContext formViewContext;

    DependentPeriodFormSourceRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData,
                                 PeriodFormViewContext periodViewContext,
                                 FormViewContext formViewContext) {
        super(rowData);
        this.rowData = rowData;
        this.periodViewContext = periodViewContext;
        this.formViewContext = formViewContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Editor getParameterEditor(String fieldName) {
        if (Util.equals(fieldName, "label"))
            return null;
        if (Util.equals(fieldName, "account")) {
            // Unlike the result row, the account editor here also lists the loss row and receiving
            // positions, and it accepts accounts and calculated positions.
            AccountSelectionFieldConfig fieldConfig = AccountSelectionFieldConfig.create(StatisticsUtil
                    .getAllPositionModelOIDsFor(formViewContext.getFinancialArea().getGeneralLedgerOID(), true, true,
                            /* incl loss row = */ true, /* incl receiving = */ true,
                            formViewContext.getDetailPanelContext()), true, true);
            return new AccountPositionEditor(fieldConfig, AccountSelectionFieldValidatorFactory
                    .createAccountsAndCalculatedPositionsValidator(), /* allowNullValue = */ true);
        }
        if (Util.equals(fieldName, "profitCenter")) {
            return ConsolidationEditor.CONSOLIDATION_HIERARCHY_EDITOR;
        }
        if (Util.equals(fieldName, "legalEntityPartner")) {
            return Editor.LEGALENTITYPARTNER_OR_GROUP_EDITOR;
        }
        return super.getParameterEditor(fieldName);
    }

    @Override
    public Object getParameter(String paramName, FormValueContext viewContext) {
        return helperGetParameter(paramName, rowData.getParameterData(), viewContext);
    }

    @Override
    public boolean setParameter(String paramName, Object value, FormValueContext viewContext) {
        // The value function can replace a null profit center with the source profit center before
        // it is stored.
        boolean success = helperSetParameter(paramName, rowData.getParameterData(),
                new ProfitCenterPermittedValueFunction(value), viewContext);
        // Only a successful change drops the stored values, so a rejected parameter keeps the
        // current numbers.
        if (success) {
            rowData.clearValues();
        }
        return success;
    }

    @Override
    public RowFormat getRowFormat() {
        return RowFormat.DEFAULT;
    }

    @Override
    public PeriodAggregator getAggregator() {
        // Passes no value holder, so the aggregator comes from the override below.
        return helperGetAggregator(null);
    }

    @Override
    public boolean setValue(FormValueContext context, Month month, boolean sharedValue, double value) {
        // Writes are rejected; values come only from the account copy.
        return false;
    }

    @Override
    public Editor getPeriodColumnEditor(boolean lastEntryColumn) {
        return null;
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView valueHolder) {
        // Ignores the value holder and always builds a SumPeriodAggregator over this row.
        return new SumPeriodAggregator(this);
    }

    /**
     * When the profit center is set to null and a context is present, the source profit center
     * reference found in the financial area tree is used instead; every other parameter and value
     * passes through unchanged.
     */
    private class ProfitCenterPermittedValueFunction extends FormBEPermissionUtil.PermittedValueFunction {

        ProfitCenterPermittedValueFunction(Object value) {
            super(value);
        }

        @Override
        public Object apply(String param, @Nullable FormValueContext viewContext) {
            if (viewContext != null && StringUtil.equalStrings(param, "profitCenter")
                    && getValue() == null) {
                return FormBEPermissionUtil.findSourceProfitCenterReference(viewContext
                        .getFinancialAreaTreeDataNode());
            }
            return super.apply(param, viewContext);
        }
    }

    @Override
    protected FormValue doGetValue(FormValueContext context, Month month, boolean shared) {
        // Thanks to the short-circuit, copyAccountValues runs only when some month is missing a
        // value, and it fills just those months.
        if (allMonthsHaveValues() || copyAccountValues(context)) {
            if (shared) {
                // The shared value is the accumulated account value, requested as mandatory.
                return getAccountFormValue(context, month, /* historic = */ true, /* accumulated = */ true);
            } else {
                FormValue accountFV = getAccountFormValue(context, month, /* historic = */ true, /* accumulated = */ false);
                int decimals = context.getCurrencyDecimalDigits();
                if (rowData.getValueHolder() != null) {
                    decimals = StatisticsUtil.getDecimals((TypeOwnerTreeDataNode) rowData.getValueHolder(),
                            context.getCurrencyDecimalDigits());
                }

                // An account value that is missing or undefined counts as 0 in the comparison.
                double accountValue = accountFV == null || accountFV.isUndefined() ? 0d : accountFV.getValue();
                double value = rowData.getDoubleValue(month, decimals);

                // Flags a stored value that differs from the account, for example 120 stored
                // against an account value of 100 is marked as changed, while 100 against 100 is
                // not.
                boolean changed = !(accountValue == value);
                return new FormValue(value, decimals, /* formatted = */ false, /* colorize = */ false, changed);
            }
        }
        // Without an account there is no value; with an account but no account values, the value
        // is undefined.
        return rowData.getValueHolder() == null ? null : FormValue.UNDEFINED;
    }

    AbstractPeriodFormBlockData.DefaultLongRowData getRowData() {
        return rowData;
    }

    private FormValue getAccountFormValue(FormValueContext context, Month month,
                                          boolean historic, boolean accumulated) {
        IdentifiableView node = rowData.getValueHolder();
        if (node == null) {
            return null;
        }
        FormClientValueContext clientCtx = (FormClientValueContext) context;
        ValueArray valueArray = clientCtx.getAccountValue(node, rowData.getProfitCenter(),
                rowData.getLegalEntityPartner(),
                /* mandatory = */ accumulated);
        if (valueArray == null) {
            // A missing value array is shown as the RECEIVING placeholder.
            return new FormValue(ValueElement.RECEIVING, historic);
        } else {
            byte valueType = (byte) 23;
            DefaultValueArrayElement element = new DefaultValueArrayElement(valueType, valueArray,
                    month, /* permanent = */ accumulated);
            return new FormValue(element, /* userEdit = */ historic);
        }
    }

    private boolean allMonthsHaveValues() {
        // An empty month range has no gaps, so the method returns true.
        Month[] timeRange = periodViewContext.getTimeLevel().getTimeLevelMonthRange().toArray();
        for (Month month : timeRange) {
            if (!rowData.containsValue(month)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the months without a value from the account values; returns false if no account values are available.
     */
    private boolean copyAccountValues(FormValueContext context) {
        // With no account there is nothing to copy from, so the row stays undefined or null.
        if (rowData.getValueHolder() == null) {
            return false;
        }
        FormClientValueContext clientCtx = (FormClientValueContext) context;
        ValueArray accountValue = clientCtx.getAccountValue(rowData.getValueHolder(),
                rowData.getProfitCenter(), rowData.getLegalEntityPartner(), /* mandatory = */ false);
        // If the account has no values, nothing is written and the caller falls back to the
        // undefined result.
        if (accountValue == null) {
            return false;
        }
        Month[] timeRange = periodViewContext.getTimeLevel().getTimeLevelMonthRange().toArray();
        for (Month month : timeRange) {
            if (!rowData.containsValue(month)) {
                // Each missing month takes the account's view value for that month, read with the
                // same value type byte that getAccountFormValue uses.
                rowData.setValue(month, accountValue.getViewValue(month, (byte) 23));
            }
        }
        return true;
    }
}
