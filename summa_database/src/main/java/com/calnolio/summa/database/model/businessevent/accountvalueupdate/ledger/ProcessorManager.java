package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;

/**
 * A single call stores one saldo for one valuation level of one value holder and account. It is
 * given the transaction type, the display currency, an optional legal entity partner, and the
 * processor that produced the saldo.
 */
abstract class ProcessorManager {

    /**
     * Update a value for a valuation level.
     *
     * @param levelIndex          valuation level index
     * @param valuationLevel      valuation level
     * @param transactionType     transaction type
     * @param displayCurrency     display currency
     * @param legalEntityPartner  legal entity partner or null
     * @param saldo               saldo to be set
     * @param processor           the saldo switch processor
     * @param ledgerAccount       the account
     * @param valueHolder         the value holder
     */
    abstract void updateValue(int levelIndex, ValuationLevel valuationLevel, TransactionType transactionType,
            DisplayCurrency displayCurrency, LegalEntityPartnerItem legalEntityPartner,
            long saldo, SaldoSwitchProcessor processor, BookableAccount ledgerAccount,
            FinancialValueHolder valueHolder);

}
