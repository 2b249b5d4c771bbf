/*
 * Computes the interest for each month from the end-of-period balance and that month's yearly
 * rate. The row is read-only for values: it has no column editor and setValue returns false. Its
 * account and profit center parameters are stored in the rate data's parameter data, so they share
 * a parameter holder with the rate row. The account editor offers the surrounding ledgers, leaving
 * out the general ledger.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.interest;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.editors.AccountPositionEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.AbstractPeriodFormBlockRow;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import java.util.Collections;
import java.util.Set;

import ln.base_util.Util;

public class InterestPeriodFormBlockInterestValueRow extends AbstractPeriodFormBlockRow {

    private final AbstractPeriodFormBlockData.DefaultDoubleRowData rateData;
    private final InterestPeriodFormBlockEndRow endRow;
    private final FormViewContext viewContext;

    public InterestPeriodFormBlockInterestValueRow(AbstractPeriodFormBlockData.DefaultDoubleRowData rateData, InterestPeriodFormBlockEndRow endRow, FormViewContext viewContext) {
        // No row data of its own: amounts are computed from the rate data and the end row.
        super(null);
        this.rateData = rateData;
        this.endRow = endRow;
        this.viewContext = viewContext;
    }

    @Override
    public RowFormat getRowFormat() {
        return new RowFormat(RowFormat.FORMAT_TYPE_DEFAULT);
    }
    
    @Override
    public Editor getParameterEditor(String paramName) {
        if (Util.equals(paramName, "label")) {
            return null;
        } else if (Util.equals(paramName, "account")) {
            // The account choices are the surrounding ledgers of the general ledger, with the
            // general ledger itself removed. The diff row offers the reverse, the general ledger
            // only.
            long generalLedgerOID = viewContext.getFinancialArea().getGeneralLedgerOID();
            Set surroundingLedgerOIDs = Collections.emptySet();
            surroundingLedgerOIDs = CollectionUtil.buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(generalLedgerOID, viewContext.getDetailPanelContext()));
            surroundingLedgerOIDs.remove(generalLedgerOID);
            long[] ledgerOIDs = CollectionUtil.tolongArrayBySet(surroundingLedgerOIDs);
            return new AccountPositionEditor(AccountSelectionFieldConfig.create(ledgerOIDs, true, false), AccountSelectionFieldValidatorFactory.createBookableAccountsAndPositionsValidator());
        } else if (Util.equals(paramName, "profitCenter")) {
            return ConsolidationEditor.UNIT_EDITOR;
        } else {
            return super.getParameterEditor(paramName);
        }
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
        // Parameters are read from the parameter data of the rate data passed in, not from row
        // data of its own.
        return helperGetParameter(paramName, rateData.getParameterData(), fvc);
    }

    @Override
    public boolean setParameter(String paramName, Object paramValue, FormValueContext fvc) {
        // Unlike the diff row, a changed parameter here does not clear the plan start value.
        return helperSetParameter(paramName, rateData.getParameterData(), new FormBEPermissionUtil.PermittedValueFunction(paramValue), fvc);
    }

    @Override
    protected PeriodAggregator doGetPeriodAggregator(IdentifiableView identifiable) {
        return new SumPeriodAggregator(this);
    }

    @Override
    protected FormValue doGetValue(FormValueContext fvc, Month month, boolean percentage) {
        if (percentage) {
            return null;
        }
        
        // monthly share of the yearly interest rate
        double value = rateData.getValue(month) / 12.0;
        // The end value is always taken from the absolute column, whatever column is being shown.
        FormValue endValue = endRow.getValue(fvc, month, false);
        if (endValue == null) {
            // Without an end balance there is no interest. This happens when both the start value
            // and the diff value are null.
            return null;
        }
        
        // The result is the negated product, built by cloning endValue with the new number. For
        // example, a rate of 0.06 gives 0.005 a month, so an end balance of 10000 yields -50.
        return endValue.clone(-endValue.getValue() * value);
    }
}
