/*
 * Holds one editable line of a simple period block on top of its DefaultLongRowData. Label,
 * account, profit center and other parameters pass through the base class helpers to the row
 * data's parameters. Period values are stored in the row data, with decimals taken from the value
 * holder or the currency. The plan column is read from the value holder's account values.
 * SimplePeriodFormBlock finds the row in its data model through getRowData, and the block's sum
 * row totals the values this row returns.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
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

import ln.base_util.Util;

/**
 * An entry row of the Simple PeriodForm block, backed by a DefaultLongRowData. Plan column values
 * are taken from the account values of the value context, other values from the row data.
 */
public class SimplePeriodFormEntryRow extends AbstractPeriodFormBlockRow {

    private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;

    /**
     * Built once per row and returned for every account request, whereas the sum row builds a new
     * editor on each call.
     */
    private final AccountPositionEditor accountEditor;

    public SimplePeriodFormEntryRow(AbstractPeriodFormBlockData.DefaultLongRowData rowData, long[] accountOIDs) {
        super(rowData);
        this.rowData = rowData;
        this.accountEditor = new AccountPositionEditor(
                AccountSelectionFieldConfig.create(accountOIDs, true, true),
                AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator(),
                true);
    }

    @Override
    public Editor getParameterEditor(String id) {
        if (Util.equals(id, "account")) {
            return accountEditor;
        }
        return super.getParameterEditor(id);
    }

    @Override
    public Object getParameter(String id, FormValueContext formValueContext) {
        // Reads go to the row data's parameter data through the base class helper.
        return helperGetParameter(id, rowData.getParameterData(), formValueContext);
    }

    @Override
    public boolean setParameter(String id, Object val,
            FormValueContext formValueContext) {
        // Writes go to the same parameter data, wrapped in a PermittedValueFunction first.
        return helperSetParameter(id, rowData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(val),
                formValueContext);
    }

    @Override
    public RowFormat getRowFormat() {
        return RowFormat.DEFAULT;
    }

    @Override
    public PeriodAggregator getAggregator() {
        // The aggregator depends only on the value holder; the sum row compares these classes
        // across all entry rows.
        return helperGetAggregator(rowData.getValueHolder());
    }

    @Override
    public boolean setValue(FormValueContext formValueContext, Month month,
            boolean planColumn, double value) {
        // Decimals default to the currency's digits. A value holder overrides them through
        // StatisticsUtil, which also receives the currency digits. The plan column flag does not
        // change where the value is stored.
        int decimal = formValueContext.getCurrencyDecimalDigits();
        if (rowData.getValueHolder() != null) {
            decimal = StatisticsUtil.getDecimals(
                    (TypeOwnerTreeDataNode) rowData.getValueHolder(),
                    formValueContext.getCurrencyDecimalDigits());
        }
        // The result of the row data's store is returned as the success flag.
        return rowData.setDoubleValue(month, value, decimal);
    }

    /**
     * The block finds this row's index with indexOf on this object, so it must be the same
     * instance that blockData holds.
     */
    public AbstractPeriodFormBlockData.DefaultLongRowData getRowData() {
        return rowData;
    }

    @Override
    protected FormValue doGetValue(FormValueContext formValueContext, Month month,
            boolean planColumn) {
        // Plan values come from the value holder's account values; other columns come from the
        // stored row values.
        if (planColumn) {
            return accountFormValue(formValueContext, month, false,
                    !PeriodFormCalculator.isPeriodicUpdate(rowData.getValueHolder()));
        } else {
            // Same decimal rule as setValue, so a stored value is read back with the precision it
            // was saved with.
            int decimal = formValueContext.getCurrencyDecimalDigits();
            if (rowData.getValueHolder() != null) {
                decimal = StatisticsUtil.getDecimals(
                        (TypeOwnerTreeDataNode) rowData.getValueHolder(),
                        formValueContext.getCurrencyDecimalDigits());
            }
            return new FormValue(rowData.getValue(month), decimal, false, false);
        }
    }

    // --------------------------------------------------------------------
    // Private helper methods:
    // --------------------------------------------------------------------

    /**
     * A method to return the simple computed FormValue.
     * 
     * @param formValueContext
     *            the context
     * @param month
     *            the month
     * @param planColumn
     *            the boolean, whether the planColumn is requested
     * @param isIncomeRelated
     *            whether the value holder is not updated periodically
     * @return the result value, or null if the row has no value holder
     */
    private FormValue accountFormValue(FormValueContext formValueContext,
            Month month, boolean planColumn, boolean isIncomeRelated) {
        IdentifiableView view = rowData.getValueHolder();
        // Without a value holder there is no plan value and null is returned; the sum row skips
        // such nulls when totalling.
        if (view == null) {
            return null;
        }
        // The cast requires a FormClientValueContext. A missing value array yields a RECEIVING
        // FormValue rather than null, and isIncomeRelated chooses which of two element kinds is
        // read for the month.
        ValueArray va = ((FormClientValueContext) formValueContext).getAccountValue(view,
                rowData.getProfitCenter(), rowData.getLegalEntityPartner(), true);
        if (va == null) {
            return new FormValue(ValueElement.RECEIVING, planColumn);
        } else {
            if (isIncomeRelated) {
                return new FormValue(new DefaultValueArrayElement(
                        (byte) 25, va, month, true), planColumn);
            } else {
                return new FormValue(new DefaultValueArrayElement(
                        (byte) 23, va, month, true), planColumn);
            }
        }
    }

}
