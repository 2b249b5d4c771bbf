/*
 * Section model for the IC-profit-elimination-in-stocks business event. It reads the event
 * container stored under the model key "container". Each load clears the "userMustUpdateBE" flag,
 * and validate checks, in a fixed order, three configuration flags, then that flag, then the
 * superclass rules. Edit permission also requires access to the target valuation level. For read
 * permission, one paragraph is added for each valuation level without read access.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Section model for consolidation business event IC-profit elimination in stocks (BEDP).
 */
public final class ICProfitEliminationInStocksBEDPSectionModel extends BusinessEventDPSectionModel {

    @Override
    public void loadData() throws LoadDataException {
        // The flag is set after the superclass load, so every load ends with it cleared, whatever
        // the load stored.
        super.loadData();

        set("userMustUpdateBE", false);
    }

    public boolean isShowPleaseWaitMessage() {
        // Always true; the value does not depend on the loaded data.
        return true;
    }

    @Override
    protected boolean isEditPermissionGranted() {
        // Assumes the model holds a container of this exact type under "container"; any other type
        // throws ClassCastException.
        ICProfitEliminationInStocksBEDataContainer container = (ICProfitEliminationInStocksBEDataContainer) get("container");
        // The superclass check runs only when valuation-level access is granted, because && stops
        // early.
        return SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), true)
                && super.isEditPermissionGranted();
    }

    @Override
    protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
        List<ParagraphBlock> blocks = super.getMissingReadPermissionParagraphBlocks();
        addReadPermissionBlocks(blocks, (ICProfitEliminationInStocksBEDataContainer) get("container"));
        return blocks;
    }

    @Override
    protected boolean validate() {
        // Checks stop at the first failure, so at most one message is shown. If both deferred
        // taxes and GuV regrouping are incomplete, only the deferred-taxes message appears.
        if (!((ICProfitEliminationInStocksBEDataContainer) getContainer()).isDeferredTaxesValid()) {
            LNOptionPane.showErrorMessage(context.getXWindow(), Text.NIL,
                    UIText.DE("Bitte vervollständigen Sie die Konfiguration für die Berechnung der latenten Steuern!"));
            return false;
        }

        if (!((ICProfitEliminationInStocksBEDataContainer) getContainer()).isRegroupGuVValid()) {
            LNOptionPane.showErrorMessage(context.getXWindow(), Text.NIL,
                    UIText.DE("Bitte vervollständigen Sie die Konfiguration für die Berechnung der Umgliederung in der GuV!"));
            return false;
        }

        if (!((ICProfitEliminationInStocksBEDataContainer) getContainer()).isRegroupBalanceValid()) {
            LNOptionPane.showErrorMessage(context.getXWindow(), Text.NIL,
                    UIText.DE("Bitte vervollständigen Sie die Konfiguration für die Berechnung der Umgliederung in der Bilanz!"));
            return false;
        }

        // Unboxing requires the flag to be present; loadData stores it, so validate needs loadData
        // to have run first.
        if ((Boolean) get("userMustUpdateBE")) {
            LNOptionPane.showErrorMessage(context.getXWindow(), Text.NIL,
                    UIText.DE("Bitte aktualisieren Sie den Konsolidierungsassistenten!"));
            return false;
        }
        // The superclass validation runs only after every check above has passed.
        return super.validate();
    }

    @Override
    protected Set<IdentifiableView> getBookedConsolidatables() {
        // Exactly one consolidatable is reported, namely the container's profit center.
        return Collections.singleton(((ICProfitEliminationInStocksBEDataContainer) get("container")).getProfitCenter());
    }

    private void addReadPermissionBlocks(List<ParagraphBlock> blocks, ICProfitEliminationInStocksBEDataContainer container) {
        // The base and target levels are checked separately, so zero, one or two paragraphs are
        // appended. If both levels lack read access, both are listed.
        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getBaseValuationLevel(), false)) {
            Data text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
                    .param("%1", container.getBaseValuationLevel().getNameData()).build();
            // The %1 placeholder is filled with the level's name data before the text is split
            // into a paragraph block.
            blocks.add(new PhraseTokenizer(text).createParagraphBlock());
        }

        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), false)) {
            Data text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
                    .param("%1", container.getTargetValuationLevel().getNameData()).build();
            blocks.add(new PhraseTokenizer(text).createParagraphBlock());
        }
    }
}
