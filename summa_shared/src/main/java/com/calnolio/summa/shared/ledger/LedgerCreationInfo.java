/*
 * Describes a ledger to be created: its type, name, mnemonics, symbol, debit-equals-credit flag
 * and, for a sub ledger, its general ledger. Instances come only from the nested Builder, because
 * the constructor is private. On the builder, the type must be chosen with newGeneralLedger or
 * newSubLedger before setDebitEqualsCredit, since that method reads the type to pick the default
 * symbol. The force-name flag is set on the built object rather than through the builder.
 */
package com.calnolio.summa.shared.ledger;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class LedgerCreationInfo implements Serializable {

    private LedgerType ledgerType;
    private String name;
    private String mnemonic;
    private String gsMnemonic;
    private Symbol symbol;
    private boolean debitEqualsCredit;
    @NotNull
    private IdentifiableView generalLedger;
    private boolean forceName;

    private LedgerCreationInfo() {
        ;
    }

    public boolean shouldForceName() {
        return forceName;
    }

    public void setForceName(boolean forceName) {
        this.forceName = forceName;
    }

    public LedgerType getLedgerType() {
        return ledgerType;
    }

    public String getName() {
        return name;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getGsMnemonic() {
        return gsMnemonic;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    @NotNull
    public IdentifiableView getGeneralLedger() {
        return generalLedger;
    }

    public boolean isDebitEqualsCredit() {
        return debitEqualsCredit;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Starts with the display form of the type name, then the fields. For example, a ledger
        // named Cash with mnemonics A and B continues with " name=Cash (MN=A /GSMN=B)
        // debitEqualsCredit=true forceName=false". The ledger type must be set, or getName fails.
        sb.append(
                DisplayDataFormatContextManager.toDisplayString(
                        (Data) LedgerType.getName(this.ledgerType, this.debitEqualsCredit)
                )
        )
                .append(" name=").append(this.name)
                .append(" (MN=").append(this.mnemonic).append(" /GSMN=").append(this.gsMnemonic).append(") ")
                .append(" debitEqualsCredit=").append(this.debitEqualsCredit)
                .append(" forceName=").append(this.forceName);
        return sb.toString();
    }

    public static class Builder {

        /**
         * The single instance this builder fills. Build hands out this same object, so builder
         * calls made after build still change it.
         */
        private LedgerCreationInfo info;

        public Builder() {
            info = new LedgerCreationInfo();
        }

        /**
         * Leaves generalLedger untouched, so it stays null unless newSubLedger was called earlier
         * on this builder.
         */
        public Builder newGeneralLedger() {
            info.ledgerType = LedgerType.GENERAL_LEDGER;
            return this;
        }

        public Builder newSubLedger(@NotNull final IdentifiableView generalLedger) {
            info.ledgerType = LedgerType.SUB_LEDGER;
            info.generalLedger = generalLedger;
            return this;
        }

        public Builder setName(String name) {
            info.name = name;
            return this;
        }

        public Builder setMnemonic(String mnemonic) {
            info.mnemonic = mnemonic;
            return this;
        }

        public Builder setGsMnemonic(String gsMnemonic) {
            info.gsMnemonic = gsMnemonic;
            return this;
        }

        public Builder setSymbol(Symbol symbol) {
            info.symbol = symbol;
            return this;
        }

        /**
         * This method resets the symbol to the default of the ledger type. So normally
         * the symbol has to be set after the call to this method.
         * @param debitEquals whether debit equals credit
         * @return this builder
         */
        public Builder setDebitEqualsCredit(boolean debitEquals) {
            info.debitEqualsCredit = debitEquals;
            // If no ledger type has been chosen yet, the switch in LedgerType.getSymbol receives
            // null and throws a NullPointerException.
            info.symbol = LedgerType.getSymbol(info.ledgerType, debitEquals);
            return this;
        }

        public LedgerCreationInfo build() {
            return info;
        }

    }

}
