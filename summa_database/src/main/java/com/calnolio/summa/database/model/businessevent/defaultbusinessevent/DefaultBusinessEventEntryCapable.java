/*
 * Contract for an entry placed at a row index that gives its account, profit center, partner item,
 * transaction type and old position model OID. It also reports whether it carries values, and
 * offers a row form of itself through getAsRow.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

public interface DefaultBusinessEventEntryCapable {

    Long getOldPositionModelOID();

    int getRowIndex();

    LegalEntityPartnerItem getLegalEntityPartnerItem();

    TransactionType getTransactionType();

    Account getAccount();

    ProfitCenter getProfitCenter();

    EntryType getEntryType();

    DefaultBusinessEventRowCapable getAsRow();

    enum EntryType {
        WITH_VALUES, WITHOUT_VALUES;

    }
}
