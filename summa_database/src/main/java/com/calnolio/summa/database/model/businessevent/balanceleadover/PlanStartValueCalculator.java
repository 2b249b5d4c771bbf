/*
 * Computes each legal entity partner's plan-booking value for the container's account or position
 * and stores the non-zero ones in the receivable-and-liabilities data container.
 * calculatePlanStartValues resolves the value holder and stops with an exception if it is missing.
 * It then hands an empty map to collectPlanStartValues. That method builds one value key whose
 * dimensions stay fixed and changes only the partner on each loop pass. Every value is read at the
 * revision of the current transaction, and the filled map then replaces the container's plan start
 * values.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.ReceivableAndLiabilitiesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.Iterator;
import java.util.Map;

import ln.imdb.Revision;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.api.map.MutableMap;
import org.eclipse.collections.impl.factory.Maps;

final class PlanStartValueCalculator {

    /**
     * Throwing here blocks instantiation even through reflection, so the class is used only
     * through its static method.
     */
    private PlanStartValueCalculator() {
        throw new UnsupportedOperationException("snh");
    }

    static void calculatePlanStartValues(
            final BalanceLeadOverBEDataContainer balanceLeadOverBEDataContainer) {
        ReceivableAndLiabilitiesDataContainer container = balanceLeadOverBEDataContainer.getReceivableAndLiabilitiesDataContainer();

        // The map stays empty when no partner has a non-zero value, and that empty map is still
        // written to the container.
        final MutableMap<LegalEntityPartnerItemTreeDataNode, Long> planStartValuesMap = Maps.mutable.empty();

        final ValueHolder valueHolder = SarahServerUtil.getIdentifiableOrNull(container.getAccountOrPosition());
        // Null means the container's account or position does not resolve to an identifiable, so
        // no value key could be built for it.
        if (valueHolder == null) {
            throw new IllegalStateException("snh: value holder is null");
        }

        collectPlanStartValues(balanceLeadOverBEDataContainer, valueHolder, planStartValuesMap);

        // write plan start values to dataContainer
        container.setPlanStartValues(planStartValuesMap);
    }
    
    private static void collectPlanStartValues(
            final BalanceLeadOverBEDataContainer balanceLeadOverBEDataContainer,
            final ValueHolder valueHolder, final Map<LegalEntityPartnerItemTreeDataNode, Long> planStartValuesMap) {
        final Iterator<LegalEntityPartnerItem> legalEntityIterator = 
            SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartner();

        // The revision is taken once, so every partner's value is read from the same database
        // state.
        final Revision revision = Transaction.current().getRevision();
        
        // prepare valueKey
        final MutableValueKey valueKey = new MutableValueKey();
        valueKey.setValueHolder(valueHolder);
        final TimeLevel timeLevel = 
            SarahServerUtil.getIdentifiableOrNull(balanceLeadOverBEDataContainer.getTimeLevel());
        valueKey.setTimeLevel(timeLevel);
        final ValuationLevel baseValuationLevel =
            SarahServerUtil.getIdentifiableOrNull(balanceLeadOverBEDataContainer.getBaseValuationLevel());
        valueKey.setValuationLevel(baseValuationLevel);
        // planBooking
        valueKey.setTransactionType(-9999L);
        final FinancialValueHolder profitCenter = 
            SarahServerUtil.getIdentifiableOrNull(balanceLeadOverBEDataContainer.getProfitCenter());
        valueKey.setFinancialValueHolder(profitCenter);
        // the key uses the all-transaction-currencies placeholder, the display currency
        // comes from the container's transaction currency
        final TransactionCurrency transactionCurrency =
            SarahServerUtil.getIdentifiableOrNull(balanceLeadOverBEDataContainer.getTransactionCurrency());
        final TransactionCurrency allTcsPh =
            SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder();
        valueKey.setTransactionCurrency(allTcsPh);
        valueKey.setDisplayCurrency(transactionCurrency.getDisplayCurrency());

        while (legalEntityIterator.hasNext()) {
            LegalEntityPartnerItem legalEntityPartner = legalEntityIterator.next();
            // Query partners are skipped entirely and never get a map entry.
            if (legalEntityPartner.isQuery()) {
                continue;
            }

            valueKey.setLegalEntityPartner(legalEntityPartner);

            // plan_booking value
            final TechnicalValueArray valueArray = LNValueStorage.current().getValue(revision, valueKey);
            // Only element 0 of the technical value array is used as the plan start value.
            final long value =
                valueArray.getValue(0);
            // Zero values are left out, so a partner with 0 gets no entry while one with 250 maps
            // to 250; a partner absent from the map therefore stands for zero.
            if (value != 0) {
                // The map is keyed by the partner's identifiable view rather than by the database
                // item.
                LegalEntityPartnerItemTreeDataNode identifiableView = legalEntityPartner.createIdentifiableView();
                planStartValuesMap.put(identifiableView, value);
            }
        }
    }

}
