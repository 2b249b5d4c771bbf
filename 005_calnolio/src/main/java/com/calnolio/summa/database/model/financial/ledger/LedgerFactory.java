package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;

public final class LedgerFactory {
    private LedgerFactory() {
        // NOP
    }

    public static AbstractLedger createLedger(LedgerCreationInfo creationInfo, AbstractWorkspaceFolder parent) {
        final AbstractLedger ledger;
        // Only general and sub ledgers can be created. Any other ledger type is rejected with
        // IllegalArgumentException before an object is built.
        switch (creationInfo.getLedgerType()) {
            case GENERAL_LEDGER:
                ledger = new GeneralLedger();
                break;
            case SUB_LEDGER:
                ledger = new SubLedger();
                break;
            default:
                throw new IllegalArgumentException("invalid ledger-type: " + creationInfo.getLedgerType());
        }
        ledger.initializeFromCreationInfo(creationInfo);
        ledger.setParent(parent);
        return ledger;
    }
}
