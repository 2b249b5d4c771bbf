/*
 * Static helpers for transaction type nodes: deciding when a chosen type must be cleared after an
 * account change, and converting between null and the default type. The default type is fetched
 * from the DimensionAccess singleton.
 */
package com.calnolio.summa.client.sections.transactiontype;

import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_util.Util;

public final class TransactionTypeUtil {

    /**
     * Returns true when oldNode is null, whatever node is. It also returns true when both are
     * present and their transaction categories differ by Util.equals. A null node with a non-null
     * oldNode gives false.
     */
    public static boolean hasTransactionTypeToBeReset(AccountTreeDataNode node, AccountTreeDataNode oldNode) {
        if (oldNode != null) {
            if (node != null) {
                if (!Util.equals(node.getTransactionCategory(), oldNode.getTransactionCategory())) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    public static TransactionTypeTreeDataNode getTransactionTypeOrNull(TransactionTypeTreeDataNode transactionType) {
        if (transactionType != null) {
            // The default type is reported as null, so callers see "no choice".
            return transactionType.isDefaultTransactionType() ? null : transactionType;
        } else {
            return null;
        }
    }

    public static TransactionTypeTreeDataNode getTransactionTypeOrDefault(TransactionTypeTreeDataNode transactionType) {
        if (transactionType != null) {
            return transactionType;
        } else {
            // Null is replaced by the default type.
            return getDefaultTransactionType();
        }
    }

    public static TransactionTypeTreeDataNode getDefaultTransactionType() {
        return DimensionAccess.getInstance().getDefaultTransactionType();
    }

    /**
     * Throws even when the constructor is called by reflection, so no instance can exist.
     */
    private TransactionTypeUtil() {
        throw new AssertionError("snh: Don't use");
    }
}
