/*
 * Package-private contract for keeping account names current, covering change notices, an
 * individual-name flag and the initial naming of currency difference accounts.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

interface NamingDetailsCapable {

    public void nameChanged(boolean aIsUserSet);

    public boolean hasIndividualName();

    public boolean setIndividualName(boolean aValue);

    public void setInitialNameOnCurrencyDifferenceAccount();

    public void setInitialDynamicAttributeNamesOnCurrencyDifferenceAccount();

    /**
     * Implementations must return a non-null name, so callers need no null check.
     */
    @NotNull
    public NameData getCurrencyDifferenceMasterAccountName();

    public void legalEntityPartnerNameChanged();
}
