/*
 * Decides which tree nodes are shown for an account dimension. A node passes if it is the
 * non-categorized query transaction type with object id 1511. It also passes if it is the
 * transaction category of the selected account, or that category's direct child or grandchild. The
 * account is looked up again on every isValid call from the value-holders column in the dimension
 * selections.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.view.viewfiltertreemodel.TreeElementFilter;
import com.calnolio.summa.client.sections.position.properties.reference.ReferenceCalculationUtilities;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class AccountDimensionFilter implements TreeElementFilter<TreeDataNode> {

    private final List<DimensionColumn> selections;

    AccountDimensionFilter(@NotNull List<DimensionColumn> selections) {
        this.selections = selections;
    }

    @Override
    public boolean isValid(@NotNull TreeDataNode node) {
        // The account is resolved before the node type is checked, so even query transaction types
        // need an account among the selections, or ShouldNeverHappenException is thrown.
        final AccountTreeDataNode account = findAccount();

        // Either query transaction type ends here: the categorized one is always rejected, the
        // non-categorized one only with object id 1511. Any other node is compared with the
        // category as itself, then its parent, then its grandparent.
        if (node.getDelegateClass().contains("com.calnolio.summa.database.model.businessevent.transactiontype.CategorizedQueryTransactionType")
                || node.getDelegateClass().contains("com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType")) {
            // query transaction types: only the non-categorized one with the fixed object id is valid
            return node.getDelegateClass().contains("com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType")
                    && node.getObjectID() == 1511L;
        } else if (account.getTransactionCategory().equals(node) || account.getTransactionCategory().equals(node.getParent()) || account.getTransactionCategory().equals(node.getParent().getParent())) {
            // show only it's own, and not of anyone elses...
            return true;
        }

        return false;
    }

    /**
     * The first column keyed to the value-holders dimension decides. A plain object is cast
     * straight to the account. For a reference position, the account value holder whose object id
     * equals the container's value holder OID is returned. If no holder matches, the loop moves on
     * to later columns.
     */
    private AccountTreeDataNode findAccount() {
        for (DimensionColumn sclu : selections) {
            if (sclu.getDimension().getPanelModelkey().equals(
                    SummaKeys.Constants.Dimension.ValueHolders
                            .getPanelModelkey()
            )) {
                // The column is expected to hold at least one object; only the first one is
                // considered.
                final Object object = sclu.getUnmodifiableObjects().get(0);
                if (object instanceof ReferencePositionTreeDataNode) {
                    for (Object vh : ReferenceCalculationUtilities.getValueHolders((ReferencePositionTreeDataNode) object)) {
                        if (vh instanceof AccountTreeDataNode) {
                            if (((AccountTreeDataNode) vh).getObjectID() == ((ReferencePositionTreeDataNode) object).getContainer().getValueHolderOID()) {
                                return (AccountTreeDataNode) vh;
                            }
                        }
                    }
                } else {
                    return (AccountTreeDataNode) object;
                }
            }
        }
        throw new ShouldNeverHappenException("No account found!");
    }
}
