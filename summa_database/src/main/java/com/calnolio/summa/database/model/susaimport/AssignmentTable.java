/*
 * Lookups that resolve the parameters of a SuSaDocument import into model objects: account, profit
 * center, time level, transaction type, legal entity partner, valuation level and transaction
 * currency. Each method takes the document parameter and returns the matching object.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.SuSaDocument;

public interface AssignmentTable {

    /**
     * Besides the parameter, needs the account number to pick the account.
     */
    Account getAccount(final SuSaDocument.Parameter parameter, final String accountNumber);

    ProfitCenter getProfitCenter(final SuSaDocument.Parameter parameter);

    TimeLevel getTimeLevel(final SuSaDocument.Parameter parameter);

    Identifiable getTransactionType(final SuSaDocument.Parameter parameter);

    /**
     * Unlike getLegalEntityPartner, takes an extra third-party ID string used to pick the partner.
     */
    LegalEntityPartnerItem getFixedLegalEntityPartner(final SuSaDocument.Parameter parameter, final String borThirdPartyID);

    LegalEntityPartnerItem getLegalEntityPartner(final SuSaDocument.Parameter parameter);

    ValuationLevelDelta getValuationLevel(final SuSaDocument.Parameter parameter);

    TransactionCurrency getTransactionCurrency(final SuSaDocument.Parameter parameter);
}
