/*
 * Period form data that wraps one PeriodFormParameter and hands transaction currency and valuation
 * levels on to it, adding that to the block handling inherited from AbstractBlockFormData.
 * getDefault builds the parameter from the currency, both valuation levels and the two month
 * ranges. checkFor checks the parameter first and the inherited part second, then combines their
 * status codes.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.formbe.AbstractBlockFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

public class PeriodFormData extends AbstractBlockFormData{

    public static PeriodFormData getDefault(
            TransactionCurrencyTreeDataNode transactionCurrency,
            IdentifiableView valuationLevel,
            IdentifiableView baseValuationLevel,
            MonthRange initMonthRange,
            MonthRange periodRange) {
        return new PeriodFormData(
                PeriodFormParameter.getDefault(
                        transactionCurrency,
                        valuationLevel,
                        baseValuationLevel,
                        initMonthRange,
                        periodRange)
        );
    }

    /**
     * Must be non-null, since every delegating method dereferences it.
     */
    private PeriodFormParameter periodFormParameter;

    public PeriodFormData(
            PeriodFormParameter periodFormParameter) {
        this.periodFormParameter = periodFormParameter;
    }

    @Override
    public IdentifiableView getBaseValuationLevel() {
        return periodFormParameter.getBaseValuationLevel();
    }

    @Override
    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return periodFormParameter.getTransactionCurrency();
    }

    @Override
    public boolean setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
        return periodFormParameter.setTransactionCurrency(transactionCurrency);
    }

    @Override
    public IdentifiableView getTargetValuationLevel() {
        // The target valuation level is the parameter's valuationLevel, as distinct from its base
        // valuation level.
        return periodFormParameter.getValuationLevel();
    }

    public PeriodFormParameter getPeriodFormParameter() {
        return periodFormParameter;
    }

    @Override
    public int checkFor(FormValueContext formValueContext, MonthRange fullRange, MonthRange referenceRange, boolean clearProfitCenter, boolean clearPlanStartValue) {
        // The parameter is checked first, so its month range may already be trimmed and its profit
        // center cleared before the inherited check runs. A 3 from it returns at once and skips
        // the inherited check; otherwise the larger code wins, e.g. parameter 1 and inherited 2
        // give 2.
        int rv = periodFormParameter.checkFor(referenceRange, clearProfitCenter);
        if(rv == 3){
            return 3;
        }
        return Math.max(
                super.checkFor(formValueContext, fullRange, referenceRange, clearProfitCenter, clearPlanStartValue),
                rv);

    }

    @Override
    public String getFormClassName() {
        return "com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm";
    }

    @Override
    public String getPersistentFormClassName() {
        return "com.calnolio.summa.database.model.businessevent.form.PersistentPeriodFormData";
    }
}
