/*
 * Lists the two ledger kinds, each tied to the fully qualified server-side class name in its
 * constant. Static helpers map a kind plus the debit-equals-credit flag to a display name and a
 * bullet symbol.
 */
package com.calnolio.summa.shared.ledger;

import java.io.Serializable;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum LedgerType implements Serializable {

    GENERAL_LEDGER("com.calnolio.summa.database.model.financial.ledger.GeneralLedger"),
    SUB_LEDGER("com.calnolio.summa.database.model.financial.ledger.SubLedger");

    private final String serverClassName;

    LedgerType(String serverClassName) {
        this.serverClassName = serverClassName;
    }

    public String getServerClassName() {
        return this.serverClassName;
    }

    @NotNull
    public static UIName getName(final LedgerType type, final boolean debitEqualsCredit) {
        // Only a general ledger depends on the flag, with true and false giving two different
        // names; a sub ledger ignores it. A null type throws a NullPointerException at the switch,
        // and no current constant reaches the default branch.
        switch (type) {
            case GENERAL_LEDGER:
                if (debitEqualsCredit) {
                    return UIName.DE("Hauptbuch");
                } else {
                    return UIName.DE("Statistikbuch");
                }
            case SUB_LEDGER:
                return UIName.DE("Nebenbuch");
            default:
                throw new IllegalArgumentException("snh: unknown ledgerType " + type);
        }
    }

    public static Symbol getSymbol(final LedgerType type, final boolean debitEqualsCredit) {
        switch (type) {
            case GENERAL_LEDGER:
                if (debitEqualsCredit) {
                    return Symbol.BULLET_BLUE_16;
                } else {
                    return Symbol.BULLET_YELLOW_16;
                }
            case SUB_LEDGER:
                return Symbol.BULLET_GREEN_16;
            default:
                throw new IllegalArgumentException("snh: unknown ledgerType " + type);
        }
    }


}
