/*
 * Holds the transaction types used to book a saldo switch, one for each pairing of booking side
 * (debit, credit) with account (debit account, credit account). It also holds the account value
 * type that activates the switch and a per-partner flag. The constructor sets all values, and each
 * one can later be replaced through its setter. equals and hashCode both cover all six fields.
 * getServerClass names a server-side class by its fully qualified name and resolves it with
 * Class.forName on each call.
 */
package com.calnolio.summa.shared.container.saldoswitch;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.datamodel.DataContainer;
import com.calnolio.summa.shared.DebitCreditType;

import java.util.Objects;

import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

public class SaldoSwitchBookingInformationContainer implements DataContainer {
    /**
     * Each of the four transaction type fields may be null; the getters return null as is, and
     * equals treats two nulls as equal.
     */
    @Nullable
    private IdentifiableView debitTransactionTypeForDebitAccount;
    @Nullable
    private IdentifiableView creditTransactionTypeForDebitAccount;
    @Nullable
    private IdentifiableView debitTransactionTypeForCreditAccount;
    @Nullable
    private IdentifiableView creditTransactionTypeForCreditAccount;
    /**
     * No null annotation here; hashCode maps a null type to 0, and equals compares this field with
     * != (reference identity), so two containers match only when they hold the same instance.
     */
    private DebitCreditType activationAccountValueType;
    private boolean saldoSwitchPerPartnerActivated;

    /**
     * Stores every argument unchanged, with no null or consistency checks, so a null activation
     * type is accepted.
     */
    public SaldoSwitchBookingInformationContainer(
            @Nullable IdentifiableView debitTransactionTypeForDebitAccount,
            @Nullable IdentifiableView creditTransactionTypeForDebitAccount,
            @Nullable IdentifiableView debitTransactionTypeForCreditAccount,
            @Nullable IdentifiableView creditTransactionTypeForCreditAccount,
            DebitCreditType activationAccountValueType,
            boolean saldoSwitchPerPartnerActivated) {
        this.debitTransactionTypeForDebitAccount = debitTransactionTypeForDebitAccount;
        this.creditTransactionTypeForDebitAccount = creditTransactionTypeForDebitAccount;
        this.debitTransactionTypeForCreditAccount = debitTransactionTypeForCreditAccount;
        this.creditTransactionTypeForCreditAccount = creditTransactionTypeForCreditAccount;
        this.activationAccountValueType = activationAccountValueType;
        this.saldoSwitchPerPartnerActivated = saldoSwitchPerPartnerActivated;
    }


    public void setSaldoSwitchPerPartnerActivated(boolean saldoSwitchPerPartnerActivated) {
        this.saldoSwitchPerPartnerActivated = saldoSwitchPerPartnerActivated;
    }

    public boolean isSaldoSwitchPerPartnerActivated() {
        return saldoSwitchPerPartnerActivated;
    }

    /**
     * The name string must match a class reachable by Class.forName where this runs. If loading
     * fails, the exception goes to Logger.fatal and the method then returns null, so callers
     * receive null rather than an exception.
     */
    public Class getServerClass() {
        try {
            return Class.forName("com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation");
        } catch (ClassNotFoundException e) {
            Logger.fatal(e);
        }
        return null;
    }

    /**
     * get Transaction Type associated with the debit booking of the Debit Account entry.
     * @return the debit transaction type for the debit account.
     * Can be null.
     */
    @Nullable
    public IdentifiableView getDebitTransactionTypeForDebitAccount() {
        return debitTransactionTypeForDebitAccount;
    }

    public void setDebitTransactionTypeForDebitAccount(@Nullable IdentifiableView debitTransactionTypeForDebitAccount) {
        this.debitTransactionTypeForDebitAccount = debitTransactionTypeForDebitAccount;
    }

    /**
     * get Transaction Type associated with the credit booking of the Debit Account entry.
     * @return the credit transaction type for the debit account.
     * Can be null.
     */
    @Nullable
    public IdentifiableView getCreditTransactionTypeForDebitAccount() {
        return creditTransactionTypeForDebitAccount;
    }

    public void setCreditTransactionTypeForDebitAccount(@Nullable IdentifiableView creditTransactionTypeForDebitAccount) {
        this.creditTransactionTypeForDebitAccount = creditTransactionTypeForDebitAccount;
    }

    /**
     * get Transaction Type associated with the debit booking of the Credit Account entry.
     * @return the debit transaction type for the credit account.
     * Can be null.
     */
    @Nullable
    public IdentifiableView getDebitTransactionTypeForCreditAccount() {
        return debitTransactionTypeForCreditAccount;
    }

    public void setDebitTransactionTypeForCreditAccount(@Nullable IdentifiableView debitTransactionTypeForCreditAccount) {
        this.debitTransactionTypeForCreditAccount = debitTransactionTypeForCreditAccount;
    }

    /**
     * get Transaction Type associated with the credit booking of the Credit Account entry.
     * @return the credit transaction type for the credit account.
     * Can be null.
     */
    @Nullable
    public IdentifiableView getCreditTransactionTypeForCreditAccount() {
        return creditTransactionTypeForCreditAccount;
    }

    public void setCreditTransactionTypeForCreditAccount(@Nullable IdentifiableView creditTransactionTypeForCreditAccount) {
        this.creditTransactionTypeForCreditAccount = creditTransactionTypeForCreditAccount;
    }

    public DebitCreditType getActivationAccountValueType() {
        return activationAccountValueType;
    }

    public void setActivationAccountValueType(DebitCreditType activationAccountValueType) {
        this.activationAccountValueType = activationAccountValueType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SaldoSwitchBookingInformationContainer that = (SaldoSwitchBookingInformationContainer) o;

        if (saldoSwitchPerPartnerActivated != that.saldoSwitchPerPartnerActivated) return false;
        if (activationAccountValueType != that.activationAccountValueType) return false;
        if (!Objects.equals(creditTransactionTypeForCreditAccount, that.creditTransactionTypeForCreditAccount))
            return false;
        if (!Objects.equals(creditTransactionTypeForDebitAccount, that.creditTransactionTypeForDebitAccount))
            return false;
        if (!Objects.equals(debitTransactionTypeForCreditAccount, that.debitTransactionTypeForCreditAccount))
            return false;
        if (!Objects.equals(debitTransactionTypeForDebitAccount, that.debitTransactionTypeForDebitAccount))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = debitTransactionTypeForDebitAccount != null ? debitTransactionTypeForDebitAccount.hashCode() : 0;
        result = 31 * result + (creditTransactionTypeForDebitAccount != null ? creditTransactionTypeForDebitAccount.hashCode() : 0);
        result = 31 * result + (debitTransactionTypeForCreditAccount != null ? debitTransactionTypeForCreditAccount.hashCode() : 0);
        result = 31 * result + (creditTransactionTypeForCreditAccount != null ? creditTransactionTypeForCreditAccount.hashCode() : 0);
        result = 31 * result + (activationAccountValueType != null ? activationAccountValueType.hashCode() : 0);
        result = 31 * result + (saldoSwitchPerPartnerActivated ? 1 : 0);
        return result;
    }

}
