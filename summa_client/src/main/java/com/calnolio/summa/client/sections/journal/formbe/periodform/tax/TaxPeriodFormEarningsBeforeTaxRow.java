/*
 * A row holding earnings before tax for each month, either typed in directly or tied to an account
 * or position, the value holder. Without a value holder, month cells are editable and doGetValue
 * returns the stored value. With a value holder, doGetValue first copies account values into any
 * months of the time-level range that lack a stored value. It then returns the stored value,
 * flagged when it no longer matches the account. A successful parameter change on an account-bound
 * row clears the stored values, so the next read refills them from the newly chosen account.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.tax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import ln.base_util.Util;

public class TaxPeriodFormEarningsBeforeTaxRow extends AbstractPeriodFormBlockRow {

    private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
    private final FormViewContext viewContext;

    public TaxPeriodFormEarningsBeforeTaxRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData, FormViewContext viewContext) {
        super(rowData);
        this.rowData = rowData;
        this.viewContext = viewContext;
    }

    @Override
    public Editor getParameterEditor(String paramName) {
        if (Util.equals(paramName, "account")) {
            // The account editor offers the position models of the financial area's general ledger
            // and validates the choice to accounts and calculated positions.
            AccountSelectionFieldConfig config = AccountSelectionFieldConfig.create(StatisticsUtil.getAllPositionModelOIDsFor(
                    viewContext.getFinancialArea().getGeneralLedgerOID(), false, true, true, true, viewContext.getDetailPanelContext()), true, true);
            return new AccountPositionEditor(config, AccountSelectionFieldValidatorFactory.createAccountsAndCalculatedPositionsValidator(), true);
        } else if (Util.equals(paramName, "profitCenter")) {
            return ConsolidationEditor.UNIT_EDITOR;
        } else {
            return super.getParameterEditor(paramName);
        }
    }

    @Override
    public Object getParameter(String paramName, FormValueContext valueContext) {
        // The label stored in the row data is used only for manually entered rows; once an account
        // is set, the label is resolved like any other parameter.
        if (Util.equals(paramName, "label") && rowData.getValueHolder() == null) {
            return rowData.getLabel();
        }
        return super.helperGetParameter(paramName, rowData.getParameterData(), valueContext);
    }

    @Override
    public boolean setParameter(String paramId, Object objValue, FormValueContext valueContext) {
        boolean set = super.helperSetParameter(paramId, rowData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(objValue), valueContext);
        // Clearing after a successful change makes fillFromAccount reload every month on the next
        // read; without it, values copied from the previous account would remain.
        if (set && rowData.getValueHolder() != null) {
            rowData.clearValues();
        }
        return set;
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
        // Writes succeed only for manual rows in month mode; the && short-circuits, so
        // setDoubleValue is not called otherwise.
        return rowData.getValueHolder() == null && !isYearMode && rowData.setDoubleValue(month, value, valueContext.getCurrencyDecimalDigits());
    }

    @Override
    public Editor getPeriodColumnEditor(boolean isYearMode) {
        // Mirrors the condition in setValue, so a cell is editable exactly when a write to it can
        // succeed.
        return rowData.getValueHolder() == null && !isYearMode ? new ValueEditor(false) : null;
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

        if (rowData.getValueHolder() == null) {
            return new FormValue(rowData.getValue(month), valueContext.getCurrencyDecimalDigits(), false, false);
        }
        // Account values are fetched only if some month in the range has no stored value; if they
        // are not yet available, the month is reported as undefined.
        if (!hasAllValues(valueContext) && !fillFromAccount(valueContext)) {
            return rowData.getValueHolder() == null ? null : FormValue.UNDEFINED;
        }

        FormValue accountFormValue = getAccountFormValue(valueContext, month, true, isYearMode);
        // A missing or undefined account value counts as 0, so any non-zero stored value is then
        // flagged.
        double accountValue = accountFormValue != null && !accountFormValue.isUndefined()
                ? accountFormValue.getValue() : 0;
        // a stored value that differs from the account value is marked
        double currentValue = rowData.getDoubleValue(month, valueContext.getCurrencyDecimalDigits());
        // Stored values were copied from the account when first missing. If the account later
        // shows 650 for a month stored as 500, accountEquals is false and 500 is returned with the
        // flag set.
        boolean accountEquals = accountValue == currentValue;
        return new FormValue(currentValue, valueContext.getCurrencyDecimalDigits(), false, false, !accountEquals);
    }

    /**
     * Used by the action controller to hand this row's data to the block's insert and remove
     * methods.
     */
    AbstractPeriodFormBlockData.DefaultLongRowData getRowData() {
        return this.rowData;
    }

    private FormValue getAccountFormValue(FormValueContext valueContext, Month month, boolean periodOnly,
            boolean isYearMode) {
        IdentifiableView accountOrPosition = rowData.getValueHolder();
        if (accountOrPosition == null) {
            return null;
        }
        ValueArray accountValue = ((FormClientValueContext) valueContext).getAccountValue(accountOrPosition,
                rowData.getProfitCenter(), this.rowData.getLegalEntityPartner(), isYearMode);
        // When account values are not available, a FormValue built from ValueElement.RECEIVING is
        // returned rather than null.
        if (accountValue == null) {
            return new FormValue(ValueElement.RECEIVING, periodOnly);
        }
        // Value kind 23 is also used in fillFromAccount, so the stored copy and the comparison
        // read the same figure.
        return new FormValue(
                new DefaultValueArrayElement((byte) 23, accountValue, month, isYearMode),
                periodOnly);
    }

    private boolean hasAllValues(FormValueContext valueContext) {
        // True only when every month of the current time-level range has a stored value; an empty
        // range gives true.
        for (Month m : valueContext.getTimeLevelMonthRange().toArray()) {
            if (!rowData.containsValue(m)) {
                return false;
            }
        }
        return true;
    }

    private boolean fillFromAccount(FormValueContext valueContext) {
        if (rowData.getValueHolder() == null) {
            return false;
        }

        // Always loads month-mode values, whatever mode the caller is in.
        ValueArray accountValue = ((FormClientValueContext) valueContext).getAccountValue(rowData.getValueHolder(),
                rowData.getProfitCenter(), this.rowData.getLegalEntityPartner(), false);
        if (accountValue == null) {
            // Nothing is stored and the caller treats the month as undefined.
            return false;
        }

        for (Month m : valueContext.getTimeLevelMonthRange().toArray()) {
            // Months that already hold a value are kept; only gaps are filled, so values copied
            // earlier are not overwritten.
            if (!rowData.containsValue(m)) {
                rowData.setValue(m, accountValue.getViewValue(m, (byte) 23));
            }
        }
        return true;
    }
}
