package com.calnolio.summa.client.sections.journal.formbe.periodform.taxnew;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.OneMonthPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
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

import java.util.Collections;
import java.util.Set;

import ln.base_util.Util;

/**
 * Row for selecting tax base accounts for the tax calculation section of the tax journal entry
 * form.
 */
public class TaxNewPeriodFormBaseForTaxAccountRow extends AbstractPeriodFormBlockRow {
    /**
     * Same object as passed to the superclass, kept with its concrete type. Whether its value
     * holder is set decides if the row takes manual input (no account) or reads its values from
     * the selected account.
     */
    private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
    private final PeriodFormViewContext viewContext;
    public TaxNewPeriodFormBaseForTaxAccountRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData, PeriodFormViewContext viewContext) {
        super(rowData);
        this.rowData = rowData;
        this.viewContext = viewContext;
    }

    @Override
    public Editor getParameterEditor(String parameterName) {
        // Only "account" and "legalEntityPartner" get their own editors. All other keys fall back
        // to the superclass.
        if (Util.equals(parameterName, "account")) {
            // Create account selection editor for the surrounding ledgers, accepting accounts and
            // calculated positions.
            long glOID = viewContext.getFinancialArea().getGeneralLedgerOID();
            Set<Long> otherGlsOIDs = Collections.emptySet();
            // get the ledgers surrounding the general ledger
            {
                final long[] ledgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(glOID,
                        viewContext.getDetailPanelContext());
                otherGlsOIDs = CollectionUtil.buildLinkHashSet(ledgerOIDs);
            }
            // The financial area's own general ledger is excluded, so only surrounding ledgers can
            // be chosen. If it is not in the set, this does nothing.
            otherGlsOIDs.remove(glOID); // Do not allow the general ledger itself

            AccountSelectionFieldConfig config
                    = AccountSelectionFieldConfig.create(CollectionUtil.tolongArrayBySet(otherGlsOIDs), true, false);
            return new AccountPositionEditor(config,
                    AccountSelectionFieldValidatorFactory.createAccountsAndCalculatedPositionsValidator(), true);
        } else if (Util.equals(parameterName, "legalEntityPartner")) {
            // Editor for selecting a legal entity partner or a group
            return Editor.LEGALENTITYPARTNER_OR_GROUP_EDITOR;
        } else {
            return super.getParameterEditor(parameterName);
        }
    }

    @Override
    public Object getParameter(String key, FormValueContext context) {
        return helperGetParameter(key, rowData.getParameterData(), context);
    }

    @Override
    public boolean setParameter(String key, Object value, FormValueContext context) {
        // Permission checking is wrapped around the value before it is stored.
        boolean helperResult = helperSetParameter(key, rowData.getParameterData(),
                new FormBEPermissionUtil.PermittedValueFunction(value), context);
        // Stored values are dropped only if the change was accepted and an account is selected.
        // Manual rows keep what the user typed. The next read copies the values again from the
        // account.
        if (helperResult && (rowData.getValueHolder() != null)) {
            rowData.clearValues(); // clear values when a parameter is changed, so that they are fetched again
        }
        return helperResult;
    }

    @Override
    public RowFormat getRowFormat() {
        return RowFormat.DEFAULT;
    }

    @Override
    public PeriodAggregator getAggregator() {
        return helperGetAggregator(null);
    }

    /**
     * Only month cells of rows without an account can be edited. A year value is always rejected.
     */
    @Override
    public boolean setValue(FormValueContext context, Month month, boolean yearValue, double value) {
        // Set user value. This operation is only allowed if there is no account selected for the row.
        if ((rowData.getValueHolder() == null) && !yearValue) {
            return rowData.setDoubleValue(month, value, context.getCurrencyDecimalDigits());
        } else {
            return false;
        }
    }

    @Override
    public Editor getPeriodColumnEditor(boolean yearValue) {
        // Matches the rule in setValue: an editor is offered exactly where setValue would accept a
        // value.
        return ((rowData.getValueHolder() == null) && !yearValue) ? new ValueEditor(false) : null;
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView periodView) {
        return new OneMonthPeriodAggregator(this, viewContext);
    }

    /**
     * The financial year can start in any month, so the year is derived from the area's first
     * month of the financial year, not from the calendar.
     */
    @Override
    protected FormValue doGetValue(FormValueContext context, Month month, boolean yearValue) {
        // Determine the financial year of the financial area
        DeviantYear dy = DeviantYear.getDeviantYear(
                context.getFinancialAreaTreeDataNode().getFirstMonthOfFinancialYear());

        // The year column always shows the live account value for the year period containing the
        // month. It does not use the stored row value.
        if (yearValue) {
            // Show the account value of the year period
            return getAccountFormValue(context, dy.getYearPeriodicity().convertPeriod(month), false, true);
        } else {
            if (rowData.getValueHolder() == null) {
                // there is no account for this line, so show the single value
                return new FormValue(rowData.getDoubleValue(month, context.getCurrencyDecimalDigits()),
                        context.getCurrencyDecimalDigits(), false, false);
            } else {
                // If any year of the time level range has no stored value, all years are copied
                // again from the account. UNDEFINED is shown only when no account values are
                // available.
                if (!hasAllMonthValues(context, dy) && !copyAccountValuesToYear(context, dy)) {
                    return FormValue.UNDEFINED; // no values available from the account
                }
                FormValue accountFormValue = this.getAccountFormValue(
                        context, dy.getYearPeriodicity().convertPeriod(month),
                        true, yearValue);
                // A missing or undefined account value counts as 0, but only for the comparison.
                final double accountValue = (accountFormValue == null || accountFormValue.isUndefined())
                        ? 0 : accountFormValue.getValue();
                final double myValue = rowData.getDoubleValue(month, context.getCurrencyDecimalDigits());
                // Shows the stored row value. The last flag is set when it differs from the
                // account value. The check is an exact double comparison, so stored 1000 against
                // an undefined account value (counted as 0) is flagged.
                return new FormValue(myValue, context.getCurrencyDecimalDigits(),
                        false, false, (accountValue != myValue));
            }
        }
    }

    AbstractPeriodFormBlockData.DefaultLongRowData getRowData() {
        return rowData;
    }

    /**
     * Find the account value of the row and convert it to a FormValue.
     *
     * @return the account value, or null if no account is selected
     */
    private FormValue getAccountFormValue(FormValueContext context, Period period, boolean activate, boolean allowListAccess) {
        IdentifiableView accountView = rowData.getValueHolder();
        if (accountView == null) {
            return null; // no account selected
        }
        // The context must be a FormClientValueContext. Any other type throws ClassCastException.
        FormClientValueContext accountContext = (FormClientValueContext) context;

        ValueArray val = accountContext.getAccountValue(
                accountView, rowData.getProfitCenter(),
                rowData.getLegalEntityPartner(), allowListAccess);
        // A null value array gives a RECEIVING element instead of a value.
        if (val == null) {
            return new FormValue(ValueElement.RECEIVING, activate);
        } else {
            // Type 23 is the same as in copyAccountValuesToYear, so the displayed account value
            // and the copied row value are read the same way.
            return new FormValue(
                    new DefaultValueArrayElement((byte) 23, val, period, true),
                    activate);
        }
    }

    /**
     * @return whether values exist for all months of the time level range
     */
    private boolean hasAllMonthValues(FormValueContext context, DeviantYear dy) {
        // Iterates year periods of the range, not months. Each one is checked at its last month,
        // the same key that copyAccountValuesToYear writes.
        for (Period month : dy.getYearPeriodicity().convertPeriod(context.getTimeLevelMonthRange()).getPeriods()) {
            if (!rowData.containsValue(month.getLastMonth())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Helper method: Copy the values of the selected account into the row's monthly values.
     *
     * @return whether values could be copied from the account
     */
    private boolean copyAccountValuesToYear(FormValueContext context, DeviantYear dy) {
        // Leaves the row data unchanged if there is no account or if the account has no values
        // yet.
        if (rowData.getValueHolder() == null) {
            return false;
        }
        FormClientValueContext accountContext = (FormClientValueContext) context;
        // List access is not allowed here, unlike the year column read in doGetValue.
        ValueArray val = accountContext.getAccountValue(rowData.getValueHolder(),
                rowData.getProfitCenter(), rowData.getLegalEntityPartner(), false);
        if (val == null) {
            return false;
        }
        for (Period month : dy.getYearPeriodicity().convertPeriod(context.getTimeLevelMonthRange()).getPeriods()) {
            // Overwrites the entry of each year of the range, stored under its last month.
            rowData.setValue(month.getLastMonth(), val.getViewValue(month, (byte) 23));
        }
        return true;
    }
}
