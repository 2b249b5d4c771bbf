package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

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

    /**
     * The general ledger every model has, under its fixed object ID 1700 (the ledger that creating
     * an accounting area falls back to): the workspace element of type 17 under that ID, set up
     * like a new debit equals credit general ledger.
     */
    public static GeneralLedger createDefaultGeneralLedger(AbstractWorkspaceFolder parent) {
        LedgerCreationInfo creationInfo = new LedgerCreationInfo.Builder().newGeneralLedger().setDebitEqualsCredit(true)
                .setName("Hauptbuch").setMnemonic("HB").setGsMnemonic("HBNB").build();
        LNElement element = new LNElement("Child");
        element.setAttribute("type", XMLUtil.toString(17));
        element.setAttribute("objectID", XMLUtil.toString(1700L));
        element.setAttribute("mnemonic", creationInfo.getMnemonic());
        element.setAttribute("gsMnemonic", creationInfo.getGsMnemonic());
        GeneralLedger ledger = new GeneralLedger(element);
        ledger.initializeFromCreationInfo(creationInfo);
        ledger.setParent(parent);
        return ledger;
    }
}
