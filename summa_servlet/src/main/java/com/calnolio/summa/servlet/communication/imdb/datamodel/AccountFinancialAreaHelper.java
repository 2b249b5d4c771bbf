package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class for the resolution of the financial areas in account related transmitted data.
 */
public final class AccountFinancialAreaHelper {

    /**
     * Throws even if called through reflection, so the helper can never be instantiated.
     */
    private AccountFinancialAreaHelper() {
        throw new ShouldNeverHappenException();
    }

    /**
     * Get the financial areas for which the given account is visible. This is the set of financial areas
     * for which the account is used in journals. In addition, for a difference account the visible financial
     * areas also include those visible financial areas of its master account that have at least one active
     * currency conversion.
     *
     * @return the set of visible financial areas
     */
    @NotNull
    public static Set<? extends FinancialArea> getVisibleFinancialAreas(@NotNull Account account) {
        // The assertion runs only with assertions enabled. Without them, a non-bookable account
        // fails at the cast with a ClassCastException.
        assert account instanceof BookableAccount : "snh: unknown account type";
        BookableAccount bookableAccount = (BookableAccount) account; // Difference accounts are also bookable accounts
        Set<FinancialArea> res = new HashSet<>();

        // Several journals in the same financial area add it only once, because res is a set. An
        // account with no journals that is not a difference account yields an empty set.
        for (Iterator<Journal> it = bookableAccount.getBookedJournals(); it.hasNext(); ) {
            res.add(it.next().getFinancialArea());
        }

        // A difference account inherits only those of its master's areas that have an active
        // currency conversion.
        if (bookableAccount.isCurrencyDifferenceAccount()) {
            Account master = bookableAccount.getCurrencyDifferenceMasterAccount();
            if (master == null) {
                throw new IllegalStateException("snh: master difference account for difference account [" +
                                                bookableAccount.getObjectID() + "] is null!");
            }
            res.addAll(getConvertibleFinancialAreas(master));
        }

        return res;
    }

    /**
     * Get the financial areas to which the given account is visible and which have at least one active
     * currency conversion (this restricts the result of {@link #getVisibleFinancialAreas(Account)}).
     */
    @NotNull
    private static Set<? extends FinancialArea> getConvertibleFinancialAreas(@NotNull Account account) {
        // The set is filtered in place. This touches no shared state, because
        // getVisibleFinancialAreas builds a new HashSet on every call.
        final Set<? extends FinancialArea> areas = getVisibleFinancialAreas(account);
        areas.removeIf(area -> area.getCurrencySupport().getActiveCurrencyConversions().isEmpty());
        return areas;
    }

}
