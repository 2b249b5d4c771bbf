package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps track of which accounts, currencies, partners, profit centers and financial value holders
 * have values booked, so that calculations can be restricted to the dimensions actually in use.
 */
@Persistent
public interface BookedDimensionsUsage {

    /**
     * @return a set of Accounts that have at least one stored value.
     */
    Set<Account> getBookedAccounts();

    /**
     * Returns the transaction currencies booked on the given account for any of the given financial value holders.
     *
     * @param account the account for which the booked transaction currencies are returned
     * @param financialValueHolders return booked transaction currencies present for any of these context value holders
     * @param ignoreHierarchy if true, then this will only return currencies for "exact" matches, with no mixing of
     *                        hierarchies. E.g. otherwise, if one context holder is in the IC domain, and one is in the
     *                        FI domain, the set may return currencies that only exist in the IC domain in combination
     *                        with a different element in the IC domain and no currencies that exist in the FI domain
     *                        and the intersection of both sets in both domains.
     */
    Set<TransactionCurrency> getBookedTransactionCurrencies(Account account, Set<? extends FinancialValueHolder> financialValueHolders, boolean ignoreHierarchy);

    /**
     * Wraps the single holder in an immutable one-element set, so a null holder fails with a
     * NullPointerException from Set.of.
     */
    default Set<TransactionCurrency> getBookedTransactionCurrencies(Account account, FinancialValueHolder financialValueHolder, boolean ignoreHierarchy) {
        return getBookedTransactionCurrencies(account, Set.of(financialValueHolder), ignoreHierarchy);
    }

    /**
     * Defaults ignoreHierarchy to false, so currencies may be combined across hierarchies as
     * described above.
     */
    default Set<TransactionCurrency> getBookedTransactionCurrencies(Account account, Set<? extends FinancialValueHolder> financialValueHolders) {
        return getBookedTransactionCurrencies(account, financialValueHolders, false);
    }

    /**
     * Uses the financial area as the only value holder, with hierarchy mixing allowed.
     */
    default Set<TransactionCurrency> getBookedTransactionCurrencies(Account account, FinancialArea financialArea) {
        return getBookedTransactionCurrencies(account, Set.of(financialArea));
    }

    /**
     * @return an Iterator of all journals that have stored values for the given account.
     */
    Iterator<Journal> getBookedValuesJournals(Account account);

    /**
     * Get the set of all ProfitCenters that have values booked for this account, restricted by time level and
     * financial area.
     */
    Set<ProfitCenter> getBookedProfitCenters(Account account, TimeLevel restrictingTimeLevel, FinancialArea financialArea);

    /**
     * Returns the partner items that are booked for any of the given financial value holders, excluding parents.
     */
    Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(
            Set<? extends FinancialValueHolder> allFVH, BookableAccount account, TimeLevel restrictingTimelevel);

    /**
     * @see BookedDimensionsUsage#getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(Set, BookableAccount, TimeLevel).
     */
    default Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(FinancialValueHolder fvh,
                                                                                                    BookableAccount account, TimeLevel restrictingTimeLevel) {
        // Wraps the single holder with Set.of, so a null holder fails with a NullPointerException
        // instead of being treated as "no holder".
        return getBookedLegalEntityPartnerItemsForFinancialValueHolderOnly(Set.of(fvh), account, restrictingTimeLevel);
    }

    /**
     * Returns the partner items that are booked within the hierarchy of the given financial value holder, excluding parents.
     */
    Set<LegalEntityPartnerItem> getBookedLegalEntityPartnerItemsInFinancialValueHolderHierarchy(
            FinancialValueHolder allFVH, BookableAccount account, TimeLevel restrictingTimelevel);

    /**
     * Returns all the booked partner-financialValueHolder combinations. This may be different than the cross product
     * of booked partners and financialValueHolders!
     */
    Stream<? extends Tuple<LegalEntityPartnerItem, FinancialValueHolder>> getBookedPartnerAndFinancialValueHolderCombinations(
            BookableAccount account, TimeLevel restrictingTimelevel, FinancialValueHolder financialValueUnit);

    /**
     * @return all the booked display currencies for any transaction currency, for this account and this financial area,
     *         registered in the account.
     */
    @NotNull
    Set<DisplayCurrency> getAllBookedDisplayCurrencies(Account account, FinancialArea financialArea);

    /**
     * @return all booked display currencies for any account and any transaction currency, but only for this
     *         financial value holder.
     */
    @NotNull
    Set<DisplayCurrency> getAllBookedDisplayCurrencies(FinancialValueHolder financialValueUnit);

    /**
     * @return all display currencies for all accounts and transaction currencies for this financial area.
     */
    @NotNull
    Set<DisplayCurrency> getAllBookedDisplayCurrencies(FinancialArea financialArea);

    /**
     * Reports that a value was stored under this combination of dimensions. Only the display
     * currency may be null; every other argument must be non-null.
     */
    void valueStored(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
                     @NotNull TransactionCurrency transactionCurrency, @Nullable DisplayCurrency displayCurrency,
                     @NotNull LegalEntityPartner partner);

    /**
     * Counterpart of valueStored for removed values, with the same nullability rules.
     */
    void valueDeleted(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder financialValueHolder, @NotNull TimeLevel timeLevel,
                      @NotNull TransactionCurrency transactionCurrency, @Nullable DisplayCurrency displayCurrency,
                      @NotNull LegalEntityPartner partner);

}
