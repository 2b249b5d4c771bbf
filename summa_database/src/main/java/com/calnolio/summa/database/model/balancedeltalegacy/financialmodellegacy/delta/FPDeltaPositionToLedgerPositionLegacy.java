/*
 * Converts a version 1.1 delta model XML into the positions of the sub ledger with object ID 1800.
 * It checks the version, builds a root position from the FPDelta element, names it after the
 * ledger and sets it as the ledger root. It then creates the child positions and refreshes the
 * debit credit cache from the root. Unlike the balance conversion, it adds no accounts and no
 * debit credit configuration.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.delta;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;
import ln.xml.LNElement;

/**
 * <p><b>Description:</b></p>
 * Transforms Delta Model into Sub Ledger.
 */
public class FPDeltaPositionToLedgerPositionLegacy {

    private static final String DELTA_MODEL_VERSION_ID = "1.1";

    public void doLegacy(XMLFileReader reader) {
        try {
            // Any version ID other than "1.1" aborts the conversion with IllegalArgumentException.
            if (!reader.getVersionID().equals(DELTA_MODEL_VERSION_ID)) {
                throw new IllegalArgumentException("Fatal legacy error: delta model to old!");
            }
        }
        catch (IllegalArgumentException e) {
            throw wrapIllegalArgument(e);
        }

        // The cast fails with ClassCastException if object 1800 is not a SubLedger.
        SubLedger subLedger = (SubLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1800L);

        LNElement rootElement = reader.getRootElement();

        final LNElement fpDeltaElement = rootElement.getChild("FPDelta");
        final LedgerPosition rootBalancePosition = BalanceDeltaLegacyXMLUtil.createRoot(fpDeltaElement, subLedger, (byte) 1);
        rootBalancePosition.setName((NameData) NameAndAttributes.valueOf(subLedger.getNameData().translateToName()), true);
        subLedger.setRoot(rootBalancePosition);

        // Children are created with PASSIVA and byte 1, where the balance conversion uses null and
        // 2; the cache update below runs after this, so it sees every child.
        BalanceDeltaLegacyXMLUtil.createChildPositionsForBalanceAndDeltaLedgers(rootBalancePosition, fpDeltaElement, "FPDelta", BalanceDeltaLegacyXMLUtil.BalancePositionType.PASSIVA, (byte) 1);

        //debit credit cache
        SummaRoot.current().getFinancialPositionDebitCreditCache().updateDebitCreditCache(rootBalancePosition, ValueHolder::getDebitCreditType);
    }

    private static IllegalArgumentException wrapIllegalArgument(IllegalArgumentException e) {
        // Returns the caught exception unchanged, so the rethrow keeps its message.
        return e;
    }
}
