/*
 * Supplies the data and access rules for the credit line interest business event panel. loadData
 * fills in the saldo type and the two booking periodicities, either from the stored container or,
 * when the current explorer node has no panel data, from fixed monthly defaults. It then fires
 * "forceCalculation" and "monthRangeConfiguration". Access is decided by collecting one paragraph
 * per missing read permission, covering the superclass checks, the ledgers around the financial
 * area's general ledger, and the base and target valuation levels; a non-empty list switches the
 * section to NO_ACCESS.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestCalcBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class CreditLineInterestBEDPSectionModel extends BusinessEventDPSectionModel {

    /**
     * Name of the property fired at the end of loadData; it is package-visible so that other
     * classes here can refer to it.
     */
    static final String FORCE_CALCULATION_PROPERTY = "forceCalculation";

    @Override
    protected boolean isEditPermissionGranted() {
        CreditLineInterestCalcBEDataContainer container = (CreditLineInterestCalcBEDataContainer) this.get("container");

        // Editing needs the valuation level check on the target level, called with true where the
        // read checks pass false, and also the superclass's edit permission. The container must
        // already be in the model.
        return SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), true)
                && super.isEditPermissionGranted();
    }

    @Override
    public void loadData() throws LoadDataException {
        super.loadData();

        // A null panel data map for the current explorer node counts as missing panel data and
        // selects the defaults below.
        Map map = getPanelDataMap(getCurrentExplorerNode());
        boolean panelDataMissing = isPanelDataMissing(map);

        CreditLineInterestCalcBEDataContainer container = (CreditLineInterestCalcBEDataContainer) this.get("container");

        // Example: for a node with no panel data, the saldo type becomes MONTH_BEGIN and both
        // periodicities become MONTHLY, even if the container holds other values.
        this.set("saldoType", panelDataMissing ? CreditLineInterestOptions.SaldoType.MONTH_BEGIN : container.getSaldoType());
        this.set("bankInterestBookingPeriod",
                (panelDataMissing ? CreditLineInterestOptions.BankBookingPeriodicity.MONTHLY : container.getBankBookingPeriodicity()));
        this.set("deltaInterestBookingPeriod",
                (panelDataMissing ? CreditLineInterestOptions.DeltaBookingPeriodicity.MONTHLY : container.getDeltaBookingPeriodicity()));
        // calculateGraduatedInterests is only forced to true when panel data is missing; otherwise
        // it keeps whatever the superclass load left in the model.
        if (panelDataMissing) {
            this.set("calculateGraduatedInterests", true);
        }
        // Both events are fired after all values are set, so listeners see the complete
        // configuration.
        firePropertyChange(FORCE_CALCULATION_PROPERTY);
        firePropertyChange("monthRangeConfiguration");
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Building the paragraph list runs every permission check and reads the ledger IDs each
        // time the mode is requested.
        if (!getMissingReadPermissionParagraphBlocks().isEmpty()) {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
        return super.getDPSectionMode();
    }

    /**
     * This method will return a list of {@link ParagraphBlock}s that describe missing read
     * permissions for the BE.
     */
    @Override
    protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
        List<ParagraphBlock> missingPermissionDescriptions = new ArrayList<ParagraphBlock>();

        // The superclass blocks come first, followed by the ledger blocks in the order returned,
        // and then the valuation level blocks.
        missingPermissionDescriptions.addAll(super.getMissingReadPermissionParagraphBlocks());

        FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) getMap().get("financialArea");
        // The model must hold a "financialArea" node. Each ledger ID around its general ledger
        // adds one paragraph when the section access permission for that ledger is missing.
        long[] ids = StatisticsUtil.readSurroundingLedgerOIDs(financialArea.getGeneralLedgerOID(), context);
        for (long ledgerId : ids) {
            addMissingLedgerPermission(missingPermissionDescriptions, ledgerId);
        }

        CreditLineInterestCalcBEDataContainer container = (CreditLineInterestCalcBEDataContainer) this.get("container");
        addMissingValuationLevelPermissions(missingPermissionDescriptions, container);

        return missingPermissionDescriptions;
    }

    private boolean isPanelDataMissing(Map map) {
        // Returns true only for a null map; an empty map counts as present.
        return map == null ? true : false;
    }

    private void addMissingLedgerPermission(List<ParagraphBlock> missingPermissionRequirements, long ledgerId) {
        if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(ledgerId))) {
            UIText text = UIText.textDE("Leserecht auf den Arbeitsbereich <c_strong>%1</c_strong>.").param("%1",
                    StatisticsUtil.getPositionModelDataName(ledgerId)).build();
            ParagraphBlock paragraphBlock = new PhraseTokenizer((Data) text).createParagraphBlock();
            missingPermissionRequirements.add(paragraphBlock);
        }
    }

    private void addMissingValuationLevelPermissions(List<ParagraphBlock> missingPermissionRequirements,
            CreditLineInterestCalcBEDataContainer container) {
        // Base and target are checked separately. Two missing levels therefore yield two
        // paragraphs, and if the same level in both roles is missing, the same paragraph appears
        // twice.
        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getBaseValuationLevel(), false)) {
            UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.").param("%1",
                    container.getBaseValuationLevel().getNameData()).build();
            ParagraphBlock paragraphBlock = new PhraseTokenizer((Data) text).createParagraphBlock();
            missingPermissionRequirements.add(paragraphBlock);
        }

        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), false)) {
            UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.").param("%1",
                    container.getTargetValuationLevel().getNameData()).build();
            ParagraphBlock paragraphBlock = new PhraseTokenizer((Data) text).createParagraphBlock();
            missingPermissionRequirements.add(paragraphBlock);
        }
    }

}
