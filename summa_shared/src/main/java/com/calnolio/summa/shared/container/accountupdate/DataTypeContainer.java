/*
 * Pairs an account type with a debit/credit type as one immutable value; equals and hashCode both
 * use the two fields, so equal pairs behave as one key in hash-based maps and sets.
 */
package com.calnolio.summa.shared.container.accountupdate;

import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The data type of an account or position as edited: its account type and its debit/credit type.
 */
public class DataTypeContainer implements Serializable {

    @NotNull
    private final AccountType accountType;
    @NotNull
    private final DebitCreditType debitCreditType;

    public DataTypeContainer(@NotNull AccountType accountType, @NotNull DebitCreditType debitCreditType) {
        this.accountType = accountType;
        this.debitCreditType = debitCreditType;
    }

    @NotNull
    public AccountType getAccountType() {
        return accountType;
    }

    @NotNull
    public DebitCreditType getDebitCreditType() {
        return debitCreditType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataTypeContainer that = (DataTypeContainer) o;
        // Account types are compared with equals and debit/credit types by identity; this relies
        // on accountType being non-null, as annotated.
        return accountType.equals(that.accountType) && debitCreditType == that.debitCreditType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal containers hash alike.
        return Objects.hash(accountType, debitCreditType);
    }
}
