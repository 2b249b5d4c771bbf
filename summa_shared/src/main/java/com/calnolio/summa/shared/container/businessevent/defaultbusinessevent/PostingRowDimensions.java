/*
 * An immutable value for the three URI paths a posting row books on. Equality and hash code cover
 * all three, so two rows with the same account, partner and transaction type map to one key in a
 * hash map or set.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import java.util.Objects;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * The dimensions a posting row books on: account, partner and transaction type.
 */
public final class PostingRowDimensions {

    @NotNull private final URIPath account;
    @NotNull private final URIPath partner;
    @NotNull private final URIPath transactionType;

    /**
     * Package-private, so only code in this package creates instances. equals and hashCode
     * dereference every field, so all three paths must be non-null, as annotated.
     */
    PostingRowDimensions(@NotNull URIPath account, @NotNull URIPath partner, @NotNull URIPath transactionType) {
        this.account = account;
        this.partner = partner;
        this.transactionType = transactionType;
    }

    @NotNull
    public URIPath getAccount() {
        return account;
    }

    @NotNull
    public URIPath getPartner() {
        return partner;
    }

    @NotNull
    public URIPath getTransactionType() {
        return transactionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PostingRowDimensions that = (PostingRowDimensions) o;
        return account.equals(that.account) && partner.equals(that.partner) && transactionType.equals(that.transactionType);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(account, partner, transactionType);
    }

    @Override
    public String toString() {
        // Joins the paths with slashes, for example "a/b/c".
        return account + "/" + partner + "/" + transactionType;
    }
}
