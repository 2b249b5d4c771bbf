/*
 * Describes a subtotal element in the accounting-area tree that sums the business units added
 * beneath it. By default it reports no single transaction currency or partner.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitSubTotalRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Optional;

import ln.imdb.Persistent;

/**
 * Component object that adds subtotals.<br>
 * New business unit elements can be added to it to calculate this subtotal
 */
@Persistent
public interface BusinessUnitSubTotal
        extends AccountingAreaElement, FinancialUnitSubTotal, BusinessUnitSubTotalRQLCapable {
    @Override
    default Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
        // Empty means there is no unambiguous currency unless an implementation overrides this.
        return Optional.empty();
    }

    @Override
    default Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
        // It is likewise empty for the partner, whatever elements are summed.
        return Optional.empty();
    }
}
