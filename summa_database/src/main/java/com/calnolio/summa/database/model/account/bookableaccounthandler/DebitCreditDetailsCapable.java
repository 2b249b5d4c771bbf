/*
 * Package-internal contract for reading and setting an account's debit or credit type, including
 * that of its currency difference account.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.summa.shared.DebitCreditType;

interface DebitCreditDetailsCapable {

    DebitCreditType getDebitCreditType();

    void setDebitCreditType(DebitCreditType debitCreditType);

    boolean hasIndividualDebitCreditType();

    void setDebitCreditTypeForCurrencyDifferenceAccount(DebitCreditType debitCreditType);
}
