/*
 * Holds a carried forward account, its transaction type and a flag for whether the original
 * transaction type is used, and each of the three may be null. The fields can be changed through
 * setters and are compared by value. A container changed after it was put into a hash set or map
 * may therefore no longer be found there.
 */
package com.calnolio.summa.shared.ledger;

import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Container class for a carried forward account of a general ledger.
 */
public class GeneralLedgerCarriedForwardAccountContainer implements Serializable {
    private AccountTreeDataNode account;
    private TransactionTypeTreeDataNode transactionType;
    // stores whether the account uses the original transaction type
    private Boolean usesOriginalTransactionType;

    public GeneralLedgerCarriedForwardAccountContainer(@Nullable final AccountTreeDataNode account, @Nullable final TransactionTypeTreeDataNode transactionType, @Nullable final Boolean usesOriginalTransactionType) {
        this.account = account;
        this.transactionType = transactionType;
        this.usesOriginalTransactionType = usesOriginalTransactionType;
    }

    @Nullable
    public AccountTreeDataNode getAccount() {
        return account;
    }

    @Nullable
    public TransactionTypeTreeDataNode getTransactionType() {
        return transactionType;
    }

    /**
     * Returns null when the constructor was given null and the setter below has not been called
     * since.
     */
    @Nullable
    public Boolean usesOriginalTransactionType() {
        return usesOriginalTransactionType;
    }

    public void setAccount(@Nullable AccountTreeDataNode account) {
        this.account = account;
    }

    public void setTransactionType(@Nullable TransactionTypeTreeDataNode transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * Takes a primitive, so after this call the flag is never null again; only the constructor can
     * leave it null.
     */
    public void usesOriginalTransactionType(boolean usesOriginalTransactionType) {
        this.usesOriginalTransactionType = usesOriginalTransactionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeneralLedgerCarriedForwardAccountContainer)) return false;

        GeneralLedgerCarriedForwardAccountContainer that = (GeneralLedgerCarriedForwardAccountContainer) o;

        if (usesOriginalTransactionType != null ? !usesOriginalTransactionType.equals(that.usesOriginalTransactionType) : that.usesOriginalTransactionType != null)
            return false;
        if (account != null ? !account.equals(that.account) : that.account != null) return false;
        if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
            return false;

        // Reached only when the accounts are already equal or both null. When both are present,
        // their transaction categories must also be equal, so equal accounts with different
        // categories still make the containers unequal.
        if (account != null && that.account != null ? !account.getTransactionCategory().equals(that.account.getTransactionCategory()) : false) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the three fields that equals compares, but not the transaction category. This stays
        // consistent because containers that are equal always share these three fields.
        int result = account != null ? account.hashCode() : 0;
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + (usesOriginalTransactionType != null ? usesOriginalTransactionType.hashCode() : 0);
        return result;
    }
}
