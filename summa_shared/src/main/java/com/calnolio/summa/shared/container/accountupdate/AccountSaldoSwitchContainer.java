/*
 * Immutable, serializable value holding an account's saldo-switch settings: an optional opposite
 * parent, an optional activation account OID, booking information and two flags. The constructor
 * sets every field once and the getters only read them. equals and hashCode both cover all five
 * fields and use null-aware checks for the two nullable references, so two instances built from
 * equal inputs compare equal and hash alike.
 */
package com.calnolio.summa.shared.container.accountupdate;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountSaldoSwitchContainer implements Serializable{

    /**
     * May be null; equals treats a null here as equal only to another null.
     */
    private final IdentifiableView oppositeParent;

    /**
     * Boxed so that a missing activation account can be null; its getter is marked nullable
     * although the constructor parameter carries no annotation.
     */
    private final Long saldoSwitchActivationAccountOID;
    /**
     * Must not be null: equals and hashCode call its methods with no null check, so a null here
     * throws NullPointerException there.
     */
    private final SaldoSwitchBookingInformationContainer saldoSwitchBookingInformationContainer;

    private final boolean saldoSwitchActivated;
    private final boolean positionSaldoSwitchAccount;

    public AccountSaldoSwitchContainer(@Nullable IdentifiableView oppositeParent,
                                       Long saldoSwitchActivationAccountOID,
                                       @NotNull SaldoSwitchBookingInformationContainer saldoSwitchBookingInformationContainer,
                                       boolean saldoSwitchActivated, boolean positionSaldoSwitchAccount) {
        this.oppositeParent = oppositeParent;
        this.saldoSwitchActivationAccountOID = saldoSwitchActivationAccountOID;
        this.saldoSwitchBookingInformationContainer = saldoSwitchBookingInformationContainer;

        this.saldoSwitchActivated = saldoSwitchActivated;
        this.positionSaldoSwitchAccount = positionSaldoSwitchAccount;
    }

    @Nullable
    public IdentifiableView getOppositeParent() {
        return oppositeParent;
    }

    @Nullable
    public Long getSaldoSwitchActivationAccountOID() {
        return saldoSwitchActivationAccountOID;
    }

    @NotNull
    public SaldoSwitchBookingInformationContainer getSaldoSwitchBookingInformationContainer() {
        return saldoSwitchBookingInformationContainer;
    }

    public boolean isSaldoSwichActivated() {
        return saldoSwitchActivated;
    }

    public boolean isPositionSaldoSwitchAccount() {
        return positionSaldoSwitchAccount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        AccountSaldoSwitchContainer that = (AccountSaldoSwitchContainer) o;

        if (saldoSwitchActivated != that.saldoSwitchActivated) return false;
        if (positionSaldoSwitchAccount != that.positionSaldoSwitchAccount) return false;
        if (oppositeParent != null ? !oppositeParent.equals(that.oppositeParent) : that.oppositeParent != null)
            return false;
        if (saldoSwitchActivationAccountOID != null ? !saldoSwitchActivationAccountOID.equals(that.saldoSwitchActivationAccountOID) : that.saldoSwitchActivationAccountOID != null)
            return false;
        return saldoSwitchBookingInformationContainer.equals(that.saldoSwitchBookingInformationContainer);
    }

    @Override
    public int hashCode() {
        // Null references add 0 and each flag adds 1 or 0 before the next multiply by 31; for
        // example, flipping only positionSaldoSwitchAccount from false to true raises the result
        // by exactly 1.
        int result = oppositeParent != null ? oppositeParent.hashCode() : 0;
        result = 31 * result + (saldoSwitchActivationAccountOID != null ? saldoSwitchActivationAccountOID.hashCode() : 0);
        result = 31 * result + saldoSwitchBookingInformationContainer.hashCode();
        result = 31 * result + (saldoSwitchActivated ? 1 : 0);
        result = 31 * result + (positionSaldoSwitchAccount ? 1 : 0);
        return result;
    }
}
