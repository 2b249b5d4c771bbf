/*
 * Computes the sum line shown at the end of a simple period block. It reads the entry rows through
 * an iterator and its own parameters through sumRowData. Its behaviour switches on whether
 * sumRowData has a value holder: with one, the plan column and the aggregator come from that
 * holder; without one, values are totals of the entry rows and the aggregator is the one they all
 * share. Period values are read-only here; only parameters can be set.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.EndPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.NoValuesAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

/**
 * The sum row of the Simple PeriodForm block. Its values are either the sum of the entry rows or,
 * if a value holder is set, taken from the account values of the value context.
 */
public class SimplePeriodFormBlockSumRow extends AbstractPeriodFormBlockRow {

    /**
     * Iterator over the block's entry rows only; the block builds it so that this row is not among
     * them.
     */
    private final FormBlockRow.FormBlockRowsIterator rows;

    private final AbstractPeriodFormBlockData.DefaultLongRowData sumRowData;

    private final long[] accountOIDs;

    public SimplePeriodFormBlockSumRow(FormBlockRow.FormBlockRowsIterator rows,
            AbstractPeriodFormBlockData.DefaultLongRowData sumRowData, long[] accountOIDs) {
        this.rows = rows;
        this.sumRowData = sumRowData;
        // Arrays.copyOf gives this row its own array, so later changes to the caller's array do
        // not reach the account editor; a null array fails here.
        this.accountOIDs = Arrays.copyOf(accountOIDs, accountOIDs.length);
    }

    @Override
    public Editor getParameterEditor(String id) {
        if (Util.equals(id, "label")) {
            // the label of the sum row is not editable
            return null;
        }
        if (Util.equals(id, "account")) {
            // A new editor is built on every call, limited to this row's account choices and
            // validated for bookable accounts and positions.
            return new AccountPositionEditor(
                    AccountSelectionFieldConfig.create(accountOIDs, true, true),
                    AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator());
        }
        if (Util.equals(id, "profitCenter")) {
            // Profit center uses the shared unit editor; every other id falls back to the base
            // class.
            return ConsolidationEditor.UNIT_EDITOR;
        }
        return super.getParameterEditor(id);
    }

    @Override
    public Object getParameter(String id, FormValueContext formValueContext) {
        if (Util.equals(id, "label")) {
            // Without a value holder the label is a fixed localised name. With one, the label is
            // read from the parameter data like any other parameter.
            if (sumRowData.getValueHolder() == null) {
                return DisplayDataFormatContextManager.toDisplayString((Data) UIName.DE("Summe"));
            }
        }
        return helperGetParameter(id, sumRowData.getParameterData(), formValueContext);
    }

    @Override
    public boolean setParameter(String id, Object val,
            FormValueContext formValueContext) {
        // The value is wrapped in a PermittedValueFunction before it is stored in the sum row's
        // parameter data.
        return helperSetParameter(id, sumRowData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(
                val), formValueContext);
    }

    @Override
    public RowFormat getRowFormat() {
        return new RowFormat(RowFormat.FORMAT_TYPE_SUM);
    }

    @Override
    public PeriodAggregator getAggregator() {
        // With a value holder, the holder alone decides: periodic update gives
        // SumPeriodAggregator, otherwise EndPeriodAggregator, and the entry rows are not
        // consulted.
        if (sumRowData.getValueHolder() != null) {
            if (PeriodFormCalculator.isPeriodicUpdate(sumRowData.getValueHolder())) {
                return new SumPeriodAggregator(this);
            } else {
                return new EndPeriodAggregator(this);
            }
        } else {
            // Use the aggregator of the entry rows if they all share the same one.
            Class plannedAggregator = null;
            // Only aggregator classes are compared, and a new aggregator is requested from each
            // entry row. Example: entry rows with Sum, Sum, End stop at the third row with
            // NoValuesAggregator; Sum, Sum gives a SumPeriodAggregator for this row.
            for (int i = 0; i < rows.getRowCount(); i++) {
                PeriodFormBlockRow row = (PeriodFormBlockRow) rows.getRow(i);
                if (plannedAggregator == null) {
                    plannedAggregator = row.getAggregator().getClass();
                } else {
                    if (Util.equals(plannedAggregator, row.getAggregator().getClass()) == false) {
                        return new NoValuesAggregator();
                    }
                }
            }
            // A block with no entry rows leaves plannedAggregator null and gives
            // NoValuesAggregator, as does a shared NoValuesAggregator.
            if (plannedAggregator == null
                    || Util.equals(plannedAggregator, NoValuesAggregator.class)) {
                return new NoValuesAggregator();
            } else if (Util.equals(plannedAggregator, SumPeriodAggregator.class)) {
                return new SumPeriodAggregator(this);
            } else if (Util.equals(plannedAggregator, EndPeriodAggregator.class)) {
                return new EndPeriodAggregator(this);
            } else {
                // Any other shared aggregator class ends in a ClassCastException.
                throw new ClassCastException("Unknown AggregatorClasss: " + plannedAggregator);
            }
        }
    }

    @Override
    public boolean setValue(FormValueContext formValueContext, Month month,
            boolean planColumn, double value) {
        // Can't set value for this row
        return false;
    }

    @Override
    public Editor getPeriodColumnEditor(boolean planColumn) {
        // Can't set value for this row
        return null;
    }

    @Override
    protected FormValue doGetValue(FormValueContext formValueContext, Month month,
            boolean planColumn) {
        boolean isIncomeRelated;
        // The plan column is read from the value holder's account values only when a holder is
        // set; otherwise both columns are totals of the entry rows.
        if (planColumn && sumRowData.getValueHolder() != null) {
            isIncomeRelated = !PeriodFormCalculator.isPeriodicUpdate(sumRowData.getValueHolder());
            return accountFormValue(formValueContext, month, false, isIncomeRelated);
        } else {
            FormValue result = null;
            // Null values are skipped, so the result stays null only if every entry row returns
            // null or there are none. Example: values 10, null and 5 give 10 summed with 5.
            for (int i = 0; i < rows.getRowCount(); i++) {
                PeriodFormBlockRow row = (PeriodFormBlockRow) rows.getRow(i);
                FormValue value = row.getValue(formValueContext, month, planColumn);
                if (value != null) {
                    if (result == null) {
                        result = value;
                    } else {
                        result = result.sum(value);
                    }
                }
            }
            // Decimals follow the value holder when one is set, with the currency's decimal digits
            // passed to StatisticsUtil; otherwise the total keeps the decimals it got from the
            // entry rows.
            if (result != null && sumRowData.getValueHolder() != null) {
                result = result.setDecimals(StatisticsUtil.getDecimals((TypeOwnerTreeDataNode) sumRowData.getValueHolder(),
                        formValueContext.getCurrencyDecimalDigits()));
            }
            return result;
        }
    }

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
     * @return the result value
     */
    private FormValue accountFormValue(FormValueContext formValueContext,
            Month month, boolean planColumn, boolean isIncomeRelated) {
        // The cast requires a FormClientValueContext. Account values are looked up for the holder
        // with this row's profit center and legal entity partner.
        IdentifiableView view = sumRowData.getValueHolder();
        ValueArray va = ((FormClientValueContext) formValueContext).getAccountValue(view,
                sumRowData.getProfitCenter(), sumRowData.getLegalEntityPartner(), true);
        // When no account values are available, a RECEIVING FormValue is returned instead of null.
        if (va == null) {
            return new FormValue(ValueElement.RECEIVING, planColumn);
        } else {
            // isIncomeRelated selects which of two element kinds is read from the value array for
            // the month.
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
