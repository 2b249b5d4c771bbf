package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api;

import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Optional;

import ln.imdb.Persistent;

/**
 * Containment element to build the hierarchy of the {@link AccountingArea}
 * <p>- may be nested
 */
@Persistent
public interface AccountingAreaFolder extends AccountingAreaElement {
    /**
     * A folder has no currency of its own, so this is always empty.
     */
    @Override
    default Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {return Optional.empty();}

    /**
     * A folder has no partner of its own, so this is always empty.
     */
    @Override
    default Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
        return Optional.empty();
    }

    /**
     * Tells the top folder of the tree apart from nested folders.
     */
    boolean isRoot();
}
