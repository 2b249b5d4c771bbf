package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.delta;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateConfig;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * <p><b>Description:</b></p>
 * Transforms Delta Model into Sub Ledger.
 */
public class DeltaModelToSubLedgerLegacy {

    /**
     * Creates the sub ledger folder element for legacy creation of transformed delta positions
     *
     * @param e element of the delta model
     * @return FolderElement for legacy creation of transformed delta positions
     */
    public static FolderElement createLedgerWorkspace(LNElement e) {
        // The attributes are set on e before the SubLedger is constructed from it. Unlike the
        // general ledger, no gsMnemonic is set here.
        e.setAttribute("susaImportEnabled", XMLUtil.toString(true));
        // Links the sub ledger to OID 1700, which the balance transform resolves as its
        // GeneralLedger.
        e.setAttribute("generalLedgerOID", XMLUtil.toString(1700));

        BalanceDeltaLegacyXMLUtil.addXMLCreatableElementsConfigurationWithEmptyFinancialPositionForReferences(e);

        SubLedger ledger = new SubLedger(e);
        // Uses the default assignment state configuration for Sub_Ledger models; the third
        // argument is passed as null.
        ledger.legacySetPersistentAssignmentStateConfig(
                new PersistentAssignmentStateConfig(ledger,
                        FinancialPositionModelConfigContainer.getDefault(PositionModelType.Sub_Ledger), null));

        return ledger;
    }
}
