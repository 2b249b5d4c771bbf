/*
 * Decides what the current user may do with a historical rate journal handler and saves it only
 * with a non-empty name. getDPSectionMode layers the checks. Reading needs section access for
 * every ledger around the financial area, read permission on each container's valuation level, the
 * time level, the financial area node and the journal. Writing additionally needs the inherited
 * write mode, the editable flag, write permission on each valuation level, the time level and the
 * node, and the business event modify permission. Handlers generated by the assistant are always
 * read-only. getAccessDeniedMediaDocument builds an info block that lists which valuation-level
 * and section permissions are missing.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.HistoricalRateJournalHandlerType;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

/**
 * DPSectionModel for the {@link HistoricalRateJournalHandlerDPSection}.
 */
public final class HistoricalRateJournalHandlerDPSectionModel extends DefaultDPSectionModel {

    /**
     * Defaults to true; once set to false through setEditable, hasWriteAccess fails, so the panel
     * drops to read access.
     */
    private boolean editable = true;

    @Override
    protected boolean doCommitChanges() {
        // The && short-circuits, so an empty name stops the commit before the inherited commit
        // runs.
        return validateName() && super.doCommitChanges();
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // These three model values feed both access checks; a null financial area or time level
        // throws a NullPointerException when dereferenced there.
        IdentifiableView timeLevel = ((IdentifiableView) get("timeLevel"));
        FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) get("financialArea");
        final List<HistoricalRateBEDataContainer> containers = getContainers();

        //View
        if (!hasReadAccess(timeLevel, financialArea, containers)) {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }

        //Edit
        boolean inputAccess = HistoricalRateJournalHandlerType.GENERATED_BY_ASSISTENT == get(
                "hsitoricalRateBEHandlerType");

        // inputAccess holds for GENERATED_BY_ASSISTENT handlers, which stay read-only even with
        // full rights. For example, a user with every read right but without MODIFY_B_ES gets
        // canEdit false and therefore READ_ACCESS.
        boolean canEdit = hasWriteAccess(timeLevel, financialArea, containers);
        if (!canEdit || inputAccess) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }

        return DPSectionModel.DPSectionMode.WRITE_ACCESS;
    }

    /**
     * Returns null when no listed permission is missing. Only valuation level read rights, one
     * line per container, and section access are checked. For example, two containers lacking read
     * rights plus missing section access give three paragraphs and the plural header.
     */
    public MediaDocument getAccessDeniedMediaDocument() {
        List<ParagraphBlock> paragraphBlocks = new ArrayList<>();
        for (HistoricalRateBEDataContainer container : getContainers()) {
            final ValuationLevelTreeDataNode valuationLevelDelta = container.getValuationLevelDelta();
            final boolean permGrantedRead = SummaPermissions.isValuationLevelAccessPermissionGranted(
                    valuationLevelDelta, false);
            if (!permGrantedRead) {
                final Data txt = UIText
                        .textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
                        .param("%1", valuationLevelDelta.getNameData()).build();
                paragraphBlocks.add(new PhraseTokenizer(txt).createParagraphBlock());
            }
        }
        if (!hasSectionAccess((FinancialAreaTreeDataNode) get("financialArea"))) {
            paragraphBlocks.add(new ParagraphBlock(new TextContent(UIText.DE(
                    "Leserecht auf einen oder mehrere Arbeitsbereiche"))));
        }
        if (paragraphBlocks.isEmpty()) {
            return null;
        }
        //add message header
        final NameData name = (NameData) get("name");
        final Data txt;
        // Exactly one missing right selects the singular header; two or more select the plural
        // wording.
        if (paragraphBlocks.size() == 1) {
            txt = UIText
                    .textDE("Das Objekt <c_strong>%1</c_strong> kann nicht angezeigt werden, da Ihnen die folgende Berechtigung fehlt:")
                    .param("%1", name).build();
        } else {
            txt = UIText
                    .textDE("Das Objekt <c_strong>%1</c_strong> kann nicht angezeigt werden, da Ihnen die folgenden Berechtigungen fehlen:")
                    .param("%1", name).build();
        }
        PhraseTokenizer tokenizer = new PhraseTokenizer(txt);
        ListBlock missingRightsListBlock = new ListBlock(false);
        // Each missing-right paragraph becomes one bullet, in the order collected: valuation
        // levels first, then section access.
        for (ParagraphBlock missingRightsParagraphBlock : paragraphBlocks) {
            missingRightsListBlock.addBullet(new ListBulletBlock(missingRightsParagraphBlock));
        }

        // The header paragraph goes first and the bullet list second; the info block is the
        // document's only block.
        InfoBlock infoBlock = new InfoBlock((byte) 3);
        infoBlock.addBlock(tokenizer.createParagraphBlock());
        infoBlock.addBlock(missingRightsListBlock);
        final MediaDocument mediaDocument = new MediaDocument();
        mediaDocument.addBlock(infoBlock);
        return mediaDocument;
    }

    /**
     * Package-private, so only code in this package can lock editing.
     */
    void setEditable(boolean editable) {
        this.editable = editable;
    }

    private boolean validateName() {
        NameData name = (NameData) get("name");
        // A NIL name shows an error dialog and blocks the save; a null value under name would
        // throw a NullPointerException instead.
        if (name.isNIL()) {
            LNOptionPane.showErrorMessage(context.getXWindow(),
                    UIName.DE("Speichern"), UIText.DE("Bitte geben Sie einen Namen ein!"));
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure. An empty container list passes the
     * valuation level loop, leaving section, time level, node and journal to decide.
     */
    private boolean hasReadAccess(IdentifiableView timeLevel, FinancialAreaTreeDataNode financialArea,
            final List<HistoricalRateBEDataContainer> containers) {
        //Check section access
        if (!hasSectionAccess(financialArea)) {
            return false;
        }
        //Check valuation level read-permission
        for (HistoricalRateBEDataContainer container : containers) {
            if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getValuationLevelDelta(),
                    false)) {
                return false;
            }
        }
        //Check time level
        if (!SecurityManager.current().hasPermission(
                SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), false))) {
            return false;
        }
        //Check node
        if (!SecurityManager.current().hasPermission(
                ConsolidatableElementClientUtil.getPermission(financialArea, false, true))) {
            return false;
        }
        //Check journal permission
        return SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL);
    }

    /**
     * Reads the ledger OIDs surrounding the financial area's general ledger and requires section
     * access for every one of them; an empty array grants access.
     */
    private boolean hasSectionAccess(FinancialAreaTreeDataNode financialArea) {
        //check read access to section
        final long[] financialAreas = StatisticsUtil.readSurroundingLedgerOIDs(
                financialArea.getGeneralLedgerOID(), getContext());
        for (long fi : financialAreas) {
            if (!SecurityManager.current()
                    .hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(fi))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every container's valuation level needs write permission; an empty list passes this loop.
     */
    private boolean hasWriteAccess(IdentifiableView timeLevel, FinancialAreaTreeDataNode financialArea,
            final List<HistoricalRateBEDataContainer> containers) {
        //Check valuation level write-permission
        for (HistoricalRateBEDataContainer container : containers) {
            if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getValuationLevelDelta(),
                    true)) {
                return false;
            }
        }
        // The inherited mode supplies the base permission check, and it must be write access for
        // editing here.
        boolean canEdit = super.getDPSectionMode() == DPSectionModel.DPSectionMode.WRITE_ACCESS;
        //Check time level and node
        boolean hasElementAccess = SecurityManager.current().hasPermission(
                SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), true))
                && SecurityManager.current().hasPermission(
                        ConsolidatableElementClientUtil.getPermission(financialArea, true, true));
        // All four conditions must hold: inherited write mode, the editable flag, time level and
        // node write access, and MODIFY_B_ES.
        return canEdit && editable && hasElementAccess
                && SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.MODIFY_B_ES);
    }

    /**
     * The cast is unchecked, so a wrongly typed element fails only with a ClassCastException when
     * the list is iterated.
     */
    @SuppressWarnings("unchecked")
    private List<HistoricalRateBEDataContainer> getContainers() {
        return (List<HistoricalRateBEDataContainer>) get("historicalRateContainers");
    }
}
