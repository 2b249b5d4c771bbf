package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.balance;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateConfig;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * <p><b>Description:</b></p>
 * Transforms Balance Model into General Ledger.
 */
public class BalanceModelToGeneralLedgerLegacy {

    /**
     * Creates the general ledger folder element for legacy creation of transformed balance positions
     *
     * @param e element of the balance model
     * @return FolderElement for legacy creation of transformed balance positions
     */
    public static FolderElement createLedgerWorkspace(LNElement e) {
        // Called for its side effect only, so that the financial position model finalizer exists
        // before the ledger is constructed.
        FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer();

        e.setAttribute("gsMnemonic", "fin");
        // These attributes are written onto e before the ledger is constructed from e at the end
        // of this method.
        e.setAttribute("susaImportEnabled", XMLUtil.toString(true));

        BalanceDeltaLegacyXMLUtil.addXMLCreatableElementsConfigurationWithEmptyFinancialPositionForReferences(e);

        GeneralLedger ledger = new GeneralLedger(e);
        // Uses the default assignment state configuration for General_Ledger models; the third
        // argument is passed as null.
        ledger.legacySetPersistentAssignmentStateConfig(
                new PersistentAssignmentStateConfig(ledger,
                        FinancialPositionModelConfigContainer.getDefault(PositionModelType.General_Ledger), null));

        return ledger;
    }
}
