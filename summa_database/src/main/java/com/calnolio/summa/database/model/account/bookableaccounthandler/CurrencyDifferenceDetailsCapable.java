/*
 * Package-internal contract for the currency difference side of a bookable account. It covers
 * linking an account to its currency difference account and to a master account, querying those
 * links, and creating or retyping the difference account.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import org.jetbrains.annotations.Nullable;

interface CurrencyDifferenceDetailsCapable {

    BookableAccount getCurrencyDifferenceAccount();

    void setCurrencyDifferenceAccount(BookableAccount account);

    void setDisclosureAccount(boolean disclosureAccount);

    boolean hasCurrencyDifferenceAccount();

    boolean hasCurrencyDifferenceMasterAccount();

    boolean isCurrencyDifferenceAccount();

    /**
     * May return null, as annotated.
     */
    @Nullable
    Account getCurrencyDifferenceMasterAccount();

    void setCurrencyDifferenceMasterAccount(@Nullable Account account, boolean isCurrencyDifferenceMasterAccount);

    DebitCreditType getDebitCreditTypeForCurrencyDifferenceMasterAccount();

    void changeAccountTypeOfCurrencyDifferenceAccount(AccountType accountType, boolean isDisclosureAccount, boolean ignoreIsTechnical);

    void createNewCurrencyDifferenceAccount();
}
