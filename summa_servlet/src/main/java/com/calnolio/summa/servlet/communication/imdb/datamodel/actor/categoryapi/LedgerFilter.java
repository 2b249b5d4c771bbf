/*
 * Narrows a list of ledger references to those whose position trees match the workspace's
 * cross-product filters, with all model reads done inside one read access on the caller's session.
 * For each ledger, filters bound to that exact ledger come first. Only when the ledger has none
 * are the filters for its category (general ledger, sub-ledgers, statistic books or schedules)
 * used. Only when neither exists are the common filters applied. Matching walks the root's child
 * positions and accounts depth first, turns each account type and debit/credit type into category
 * values, and asks each filter in turn until one accepts.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.fi_api.category.Category;
import com.calnolio.fi_api.ledger.CrossProductFilter;
import com.calnolio.fi_api.ledger.CrossProductFilterEnum;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.ledger.WorkspaceRetrievalOptions;
import com.calnolio.fi_api.period.PeriodType;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.List;
import java.util.Objects;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LedgerFilter {
    /**
     * Only static helpers are offered, so the constructor is private.
     */
    private LedgerFilter() {
    }

    /**
     * Returns the input list itself when no cross-product filter is set. Otherwise it returns a
     * new list in input order, and the continue statements keep each iteration from adding the
     * same reference twice.
     */
    @NotNull
    public static IList<LedgerRef> filterLedgers(@NotNull IList<LedgerRef> allLedgers, @NotNull WorkspaceRetrievalOptions options,
                                                 @Nullable String anonymousUser) {
        final IListBuilder<LedgerRef> filteredLedgers = IListBuilder.of();
        // The session must be registered under the given user name, otherwise requireNonNull
        // throws NullPointerException.
        final DatabaseUserSession session = Objects.requireNonNull((DatabaseUserSession) SessionManager.instance().getSession(anonymousUser));

        // simple case, when we have no filters set
        if (options.areAllCrossProductFiltersEmpty()) {
            return allLedgers;
        }

        try {
            // IdentifiableManager.current() and the model reads below are called only inside this
            // callback, which the session executes. The callback fills filteredLedgers, and that
            // list is built only after execute returns.
            session.execute(SarahReadAccess.createSarahReadAccess(session.getSessionUser().getAnonymousUser(), "filterLedgers", () -> {
                for (LedgerRef ledgerRef : allLedgers) {
                    @SuppressWarnings("unchecked")
                    final FinancialPositionModel ledger = IdentifiableManager.current().getIdentifiable(ledgerRef.oid);

                    final IMap<LedgerRef, IList<CrossProductFilter>> ledgerFilters = options.getCrossProductFiltersLedgers();
                    final IMap<CrossProductFilterEnum, IList<CrossProductFilter>> ledgerCategoryFilters = options.getCrossProductFiltersLedgerCategories();
                    final IList<CrossProductFilter> commonFilters = options.getCrossProductFilters();

                    // check individual ledgers first
                    if (matchesLedger(ledger, ledgerRef, ledgerFilters)) {
                        filteredLedgers.inject(ledgerRef);
                        continue;
                    }

                    // check ledger categories second, only if no individual filters were specified
                    if (!ledgerFilters.containsKey(ledgerRef) && matchesCategory(ledger, ledgerCategoryFilters)) {
                        filteredLedgers.inject(ledgerRef);
                        continue;
                    }

                    // only if neither individual nor category filters were specified, check common filters
                    if (!ledgerFilters.containsKey(ledgerRef) && !ledgerCategoryFilters.containsKey(toFilterEnum(ledger))) {
                        if (matchesPositionTree(ledger, commonFilters)) {
                            filteredLedgers.inject(ledgerRef);
                        }
                    }
                }
            }));
        } catch (DatabaseAccessException | DatabaseException | TimeoutException exception) {
            // Database failures are rethrown unchecked, so the caller gets no partial list.
            throw new IllegalStateException(exception);
        }
        return filteredLedgers.build();
    }

    /**
     * Check against ledger-specific filters.
     */
    private static boolean matchesLedger(@NotNull FinancialPositionModel ledger, @NotNull LedgerRef ledgerRef,
                                         @NotNull IMap<LedgerRef, IList<CrossProductFilter>> ledgerFilters) {
        // Returning false for a reference with no entry lets filterLedgers go on to try the
        // category filters.
        if (!ledgerFilters.containsKey(ledgerRef)) {
            return false;
        }
        final IList<CrossProductFilter> filters = ledgerFilters.get(ledgerRef);
        if (!matchesPositionTree(ledger, filters)) {
            return false;
        }
        return true;
    }

    /**
     * Check against ledger category filters.
     */
    private static boolean matchesCategory(@NotNull FinancialPositionModel ledger,
                                           @NotNull IMap<CrossProductFilterEnum, IList<CrossProductFilter>> categoryFilters) {
        // toFilterEnum throws IllegalArgumentException for a root of none of the four known kinds,
        // which aborts the whole filtering call.
        if (!categoryFilters.containsKey(toFilterEnum(ledger))) {
            return false;
        }
        final IList<CrossProductFilter> filters = categoryFilters.get(toFilterEnum(ledger));
        if (!matchesPositionTree(ledger, filters)) {
            return false;
        }
        return true;
    }

    /**
     * Check all accounts and subpositions of a position tree against the provided filters.
     */
    private static boolean matchesPositionTree(@NotNull FinancialPositionModel ledger,
                                               @NotNull IList<CrossProductFilter> filters) {
        // The root must be a LedgerPosition or the cast throws ClassCastException. The root's own
        // types are never compared with the filters; only its child positions (recursively) and
        // its directly attached accounts are.
        final LedgerPosition position = (LedgerPosition) ledger.getRoot();
        if (matchesAnyPosition(position.getChildren(), filters)) {
            return true;
        }
        if (position.getAccounts().stream().anyMatch(account -> matchesAccount(account, filters))) {
            return true;
        }

        return false;
    }

    /**
     * Depth-first search that returns true at the first position or account any filter accepts. A
     * non-ledger position is skipped together with its whole subtree, because the continue comes
     * before the recursion. An empty position list gives false.
     */
    private static boolean matchesAnyPosition(@NotNull List<Position> positions, @NotNull IList<CrossProductFilter> filters) {
        for (Position position : positions) {
            if (!(position instanceof LedgerPosition)) {
                continue;
            }
            final LedgerPosition pos = (LedgerPosition) position;
            final AccountType accountType = pos.getAccountType();
            final DebitCreditType debitCreditType = pos.getDebitCreditType();
            // A position is checked on its own account type and debit/credit type before its
            // accounts and sub-positions are visited.
            if (matchesFilters(filters, accountType, debitCreditType)) {
                return true;
            }
            final List<Account> accounts = pos.getAccounts();
            for (Account account : accounts) {
                if (matchesAccount(account, filters)) {
                    return true;
                }
            }

            if (matchesAnyPosition(position.getChildren(), filters)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An account without its own debit/credit type inherits the one from its parent position. With
     * neither, null is passed on, and the filter then also receives null as the category
     * debit/credit type.
     */
    private static boolean matchesAccount(@NotNull Account account, @NotNull IList<CrossProductFilter> filters) {
        final AccountType accountType = account.getAccountType();

        final DebitCreditType debitCreditType;
        if (account.getDebitCreditType() != null) {
            debitCreditType = account.getDebitCreditType();
        } else if (account.getParentPosition() != null) {
            debitCreditType = account.getParentPosition().getDebitCreditType();
        } else {
            debitCreditType = null;
        }

        return matchesFilters(filters, accountType, debitCreditType);
    }

    /**
     * One accepting filter is enough, so this is a logical OR, and an empty filter list never
     * matches.
     */
    private static boolean matchesFilters(IList<CrossProductFilter> list, AccountType accountType,
                                          DebitCreditType debitCreditType) {
        for (CrossProductFilter filter : list) {
            if (filter.filter(toCategoryDataType(accountType),
                    toCategoryDebitCreditType(debitCreditType),
                    toPeriodType(accountType))) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static Category.DataType toCategoryDataType(@Nullable AccountType accountType) {
        // A null account type gives null here and also in toPeriodType, so the filter receives
        // null for both the data type and the period type.
        if (accountType == null) {
            return null;
        }

        // unit type codes of the account type
        switch (accountType.getUnitType()) {
            case 13:
                return Category.DataType.DECIMAL_NUMBER;
            case 11:
                return Category.DataType.CURRENCY_AMOUNT;
            case 12:
                return Category.DataType.PERCENTAGE;
            default:
                // Any unit type code other than the three mapped ones gives NONE, not null.
                return Category.DataType.NONE;
        }
    }

    @Nullable
    private static Category.DebitCreditType toCategoryDebitCreditType(@Nullable DebitCreditType debitCreditType) {
        if (debitCreditType == null) {
            return null;
        }

        // DEBIT and CREDIT map by name; any other constant maps to NONE.
        switch (debitCreditType) {
            case DEBIT:
                return Category.DebitCreditType.DEBIT;
            case CREDIT:
                return Category.DebitCreditType.CREDIT;
            default:
                return Category.DebitCreditType.NONE;
        }
    }

    @Nullable
    private static PeriodType toPeriodType(@Nullable AccountType accountType) {
        if (accountType == null) {
            return null;
        }

        // value type codes of the account type
        switch (accountType.getValueType()) {
            case 1:
                return PeriodType.TRANSACTION_FIGURE;
            case 2:
                return PeriodType.BALANCE_WITH_CARRY_FORWARD;
            case 3:
                return PeriodType.BALANCE_WITHOUT_CARRY_FORWARD;
            default:
                // Unlisted value type codes give NONE, not null.
                return PeriodType.NONE;
        }
    }

    /**
     * Classifies the ledger by its root position. It tests general ledger, sub-ledger, statistic
     * book and then statistic model in that order, so the first true check wins. Statistic models
     * map to SCHEDULES.
     */
    private static CrossProductFilterEnum toFilterEnum(FinancialPositionModel model) {
        FinancialPosition position = model.getRoot();
        if (position.isGeneralLedger(false)) {
            return CrossProductFilterEnum.GENERAL_LEDGER;
        } else if (position.isSubLedger()) {
            return CrossProductFilterEnum.SUB_LEDGERS;
        } else if (position.isStatisticBook()) {
            return CrossProductFilterEnum.STATISTIC_BOOKS;
        } else if (position.isStatisticModel()) {
            return CrossProductFilterEnum.SCHEDULES;
        } else {
            throw new IllegalArgumentException("Unknown FinancialPositionModel " + model);
        }
    }
}
