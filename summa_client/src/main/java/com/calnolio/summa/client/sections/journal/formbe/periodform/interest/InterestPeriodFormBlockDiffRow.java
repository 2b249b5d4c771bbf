/*
 * Holds the editable monthly changes to the credit, stored per month as long amounts in shared
 * DefaultLongRowData. Its label, account and profit center parameters live in that data's
 * parameter data. A changed parameter clears the plan start value in the interest data. In the
 * absolute column the row shows the stored amounts. In the percentage column it shows the booked
 * values of the chosen account or position instead. Periods are summed with a SumPeriodAggregator.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.interest;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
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
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DefaultValueArrayElement;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.InterestPeriodFormBlockData;

import ln.base_util.Util;

public class InterestPeriodFormBlockDiffRow extends AbstractPeriodFormBlockRow {
    private final InterestPeriodFormBlockData interestData;
    private final AbstractPeriodFormBlockData.DefaultLongRowData rowData;
    private final FormViewContext viewContext;
    
    public InterestPeriodFormBlockDiffRow(InterestPeriodFormBlockData interestData, AbstractPeriodFormBlockData.DefaultLongRowData rowData, FormViewContext viewContext) {
        super(rowData);
        this.interestData = interestData;
        this.rowData = rowData;
        this.viewContext = viewContext;
    }

    @Override
    public Editor getParameterEditor(String paramName) {
        if (Util.equals(paramName, "label")) {
            // The label gets no editor.
            return null;
        } else if (Util.equals(paramName, "account")) {
            long generalLedgerOID = viewContext.getFinancialArea().getGeneralLedgerOID();
            // The account editor is limited to the financial area's general ledger alone, as a
            // one-element array.
            long[] surroundingLedgerOIDs = new long[]{generalLedgerOID};
            return new AccountPositionEditor(AccountSelectionFieldConfig.create(surroundingLedgerOIDs, true, false), AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator());
        } else if (Util.equals(paramName, "profitCenter")) {
            return ConsolidationEditor.UNIT_EDITOR;
        } else {
            return super.getParameterEditor(paramName);
        }
    }

    @Override
    public Object getParameter(String paramName, FormValueContext fvc) {
        return helperGetParameter(paramName, rowData.getParameterData(), fvc);
    }
    
    @Override
    public boolean setParameter(String paramName, Object value, FormValueContext fvc) {
        // The new value is wrapped in a PermittedValueFunction before it is handed to the shared
        // helper.
        boolean changed = helperSetParameter(paramName, rowData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(value), fvc);
        // A changed account or profit center can alter the start value, so the plan start value is
        // cleared. A set that changes nothing leaves it alone.
        if (changed) {
            interestData.clearPlanStartValue();
        }
        return changed;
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
    public boolean setValue(FormValueContext fvc, Month m, boolean percentage, double value) {
        if (!percentage) {
            // The value is stored with the context's currency decimal digits. A percentage input
            // is refused and returns false.
            return rowData.setDoubleValue(m, value, fvc.getCurrencyDecimalDigits());
        } else {
            return false;
        }
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView identifiable) {
        return new SumPeriodAggregator(this);
    }

    @Override
    protected FormValue doGetValue(FormValueContext fvc, Month month, boolean percentage) {
        if (!percentage) {
            // Absolute column: the stored monthly amount, formatted with the currency's decimal
            // digits.
            return new FormValue(rowData.getValue(month), fvc.getCurrencyDecimalDigits(), false, false);
        } else {
            // Percentage column: the account's booked values replace the stored amounts. They are
            // always built with the percentage flag set to false.
            return buildAccountValue(fvc, month, false);
        }
    }
    
    private FormValue buildAccountValue(FormValueContext fvc, Period p, boolean percentage) {
        IdentifiableView accountOrPosition = rowData.getValueHolder();
        if (accountOrPosition == null) {
            // With no account or position chosen there is nothing to show, and the end row then
            // falls back to the start value alone.
            return null;
        }
        
        // The cast requires the FormValueContext to be a FormClientValueContext, otherwise a
        // ClassCastException is thrown.
        ValueArray va = ((FormClientValueContext)fvc).getAccountValue(accountOrPosition, rowData.getProfitCenter(), rowData.getLegalEntityPartner(), true);
        if (va == null) {
            // When no value array is available, the RECEIVING element is returned instead of an
            // amount.
            return new FormValue(ValueElement.RECEIVING, percentage);
        } else {
            // Wraps the account's value array restricted to period p.
            return new FormValue(new DefaultValueArrayElement((byte) 23, va, p, true), percentage);
        }
    }
}
