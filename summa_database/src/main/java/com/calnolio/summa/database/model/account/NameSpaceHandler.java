/*
 * Builds arrays of account and position namespace strings from the workspaces known to the current
 * SummaRoot's workspace manager. Private collectors walk either every GeneralLedger workspace,
 * filtered by LedgerType on whether debit equals credit, or every StatisticModel workspace.
 * addNamespace takes the account or position namespace from each workspace. An account namespace
 * is added only when visibility is ignored or the workspace's assignment state config permits
 * creating accounts; position namespaces are always added. The public methods combine these
 * pieces, some with the fixed entry "namespaceFinancialAccounting" at index 0, and
 * getAccountAndPositionNameSpaces caches its merged array in the current transaction.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateConfigOwner;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;

import java.util.ArrayList;
import java.util.Collection;

import ln.base_util.ArrayUtil;
import ln.imdb.txn.Transaction;

public final class NameSpaceHandler {

    private NameSpaceHandler() {
        throw new AssertionError("snh: Don't let anyone instantiate this class!");
    }

    /**
     * Use this method, if a listing of all financial AccountNamespaces should be returned.
     */
    public static String[] getFinancialAccountNameSpaces() {
        // Financial accounts come from general ledgers whose debit equals credit, with visibility
        // ignored. The fixed entry is then inserted at index 0, e.g. ledger namespaces [A, B] give
        // [namespaceFinancialAccounting, A, B].
        String[] financialAccountNameSpaces = collectGeneralNamespaces(true, ValueHolderType.ACCOUNT);
        return (String[]) ArrayUtil.insertToArray(financialAccountNameSpaces, 0, "namespaceFinancialAccounting");
    }

    /**
     * Use this method, if a listing of all financial PositionNamespaces has to be returned.
     */
    public static String[] getFinancialPositionNameSpaces() {
        // The false flag has no effect here, since addNamespace ignores visibility for POSITION.
        return collectGeneralNamespaces(false, ValueHolderType.POSITION);
    }

    /**
     * Use this method, if a listing of all StatisticAccountNamespaces has to be returned.
     *
     * @return list of all namespaces associated with StatisticModel and with GeneralLedger
     * with differing debitCredit rules
     */
    public static String[] getStatisticAccountNameSpaces() {
        // Statistic model namespaces come first, followed by general ledgers whose debit differs
        // from credit; both collectors ignore visibility.
        return (String[]) ArrayUtil.concatArrays(
                collectStatisticModelNamespaces(true, ValueHolderType.ACCOUNT),
                collectStatisticLedgerNamespaces(true, ValueHolderType.ACCOUNT));
    }

    /**
     * Use this method, if a listing of all StatisticPositionNamespaces has to be returned.
     */
    public static String[] getStatisticPositionNameSpaces() {
        return (String[]) ArrayUtil.concatArrays(
                collectStatisticModelNamespaces(false, ValueHolderType.POSITION),
                collectStatisticLedgerNamespaces(false, ValueHolderType.POSITION));
    }

    /**
     * Use this method, if a listing of all existing AccountNamespaces has to be returned.
     */
    public static String[] getAccountNameSpaces(boolean visibilityIsIgnored) {
        // Result order is the fixed entry, then statistic model namespaces, then the namespaces of
        // every general ledger; the caller's flag is applied to both collectors.
        String[] financialAndStatisticalAccountNamespaces = (String[]) ArrayUtil.insertToArray(
                collectStatisticModelNamespaces(visibilityIsIgnored, ValueHolderType.ACCOUNT),
                0, "namespaceFinancialAccounting");

        return (String[]) ArrayUtil.concatArrays(
                financialAndStatisticalAccountNamespaces,
                collectAllNamespaces(visibilityIsIgnored, ValueHolderType.ACCOUNT)
        );
    }


    /**
     * Use this method, if a listing of all existing PositionNamespaces has to be returned.
     */
    public static String[] getPositionNameSpaces() {
        // Statistic model positions come first, then the positions of every general ledger
        // regardless of debit-credit type.
        return (String[]) ArrayUtil.concatArrays(
                collectStatisticModelNamespaces(false, ValueHolderType.POSITION),
                collectAllNamespaces(false, ValueHolderType.POSITION));
    }

    /**
     * Convenience method that returns the result of getAccountNameSpaces() and getPositionNameSpaces() merged into one array.
     */
    @SuppressWarnings("unchecked")
    public static String[] getAccountAndPositionNameSpaces() {
        final String contextIdentifyer = "getAccountAndPositionNamespaces";
        // Cached in the current transaction under AccountUtil.class with this key, so the arrays
        // are built at most once per transaction and later callers receive the stored array.
        String[] result = (String[]) Transaction.current().getContext(AccountUtil.class, contextIdentifyer, null);

        if (result == null) {
            // Account namespaces are collected with visibility ignored, and the position
            // namespaces are passed to insertToArray at index 0.
            result = (String[]) ArrayUtil.insertToArray(getAccountNameSpaces(true), 0, getPositionNameSpaces());
            Transaction.current().setContext(AccountUtil.class, contextIdentifyer, result);
        }
        return result;
    }

    private static String[] collectAllNamespaces(boolean visibilityIsIgnored, ValueHolderType valueHolderType) {
        return collectLedgerNamespaces(visibilityIsIgnored, valueHolderType, LedgerType.ALL);
    }

    private static String[] collectGeneralNamespaces(boolean visibilityIsIgnored, ValueHolderType valueHolderType) {
        return collectLedgerNamespaces(visibilityIsIgnored, valueHolderType, LedgerType.GENERAL);
    }

    private static String[] collectStatisticLedgerNamespaces(boolean visibilityIsIgnored, ValueHolderType valueHolderType) {
        return collectLedgerNamespaces(visibilityIsIgnored, valueHolderType, LedgerType.STATISTIC);
    }

    /**
     * Keeps the workspace manager's iteration order; when no ledger matches, the result is a
     * zero-length array rather than null.
     */
    private static String[] collectLedgerNamespaces(boolean visibilityIsIgnored, ValueHolderType valueHolderType, LedgerType typeFilter) {
        Collection<GeneralLedger> workspaces = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(GeneralLedger.class);
        Collection<String> result = new ArrayList<>(workspaces.size());
        for (GeneralLedger ledger : workspaces) {
            if (typeFilter.matches(ledger)) {
                addNamespace(result, ledger, visibilityIsIgnored, valueHolderType);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Takes every StatisticModel with no ledger-type filter.
     */
    private static String[] collectStatisticModelNamespaces(boolean visibilityIsIgnored, ValueHolderType valueHolderType) {
        Collection<StatisticModel> workspaces = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(StatisticModel.class);
        Collection<String> result = new ArrayList<>(workspaces.size());
        for (StatisticModel model : workspaces) {
            addNamespace(result, model, visibilityIsIgnored, valueHolderType);
        }

        return result.toArray(new String[result.size()]);
    }

    private static void addNamespace(Collection<String> namespaceCollection, FinancialPositionModel ledger, boolean visibilityIsIgnored, ValueHolderType valueHolderType) {
        switch (valueHolderType) {
            case ACCOUNT:
                // The cast requires every model passed here to implement
                // PersistentAssignmentStateConfigOwner, otherwise a ClassCastException is thrown.
                // The permission is read even when visibility is ignored.
                boolean accountCreationPermitted = ((PersistentAssignmentStateConfigOwner) ledger).getPersistentAssignmentStateConfig()
                        .isCreatableWorspaceElementPermitted(CreatableWorkspaceElement.ACCOUNT);
                if (visibilityIsIgnored || accountCreationPermitted) {
                    namespaceCollection.add(ledger.getAccountNamespace());
                }
                return;
            case POSITION:
                namespaceCollection.add(ledger.getPositionNamespace());
                return;
            default:
                // The two current constants never reach this branch; a constant added to
                // ValueHolderType without its own case would land here and throw.
                throw new IllegalArgumentException("snh: Unknown NamespaceType -- > " + valueHolderType.name());
        }
    }

    private enum ValueHolderType {ACCOUNT, POSITION}


    /**
     * GENERAL and STATISTIC are complements on isDebitEqualsCredit, so together they select the
     * same ledgers as ALL.
     */
    private enum LedgerType {
        ALL {
            @Override
            boolean matches(GeneralLedger ledger) {
                return true;
            }
        },
        GENERAL {
            @Override
            boolean matches(GeneralLedger ledger) {
                return ledger.getDebitCreditConfiguration().isDebitEqualsCredit();
            }
        },
        STATISTIC {
            @Override
            boolean matches(GeneralLedger ledger) {
                return !ledger.getDebitCreditConfiguration().isDebitEqualsCredit();
            }
        };

        abstract boolean matches(GeneralLedger ledger);
    }
}
