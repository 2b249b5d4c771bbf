/*
 * Section model for the inter-company consolidation event that adds valuation-level permission
 * checks to the business event model. Editing needs write permission on the container's target
 * valuation level as well as the superclass permission. The missing-read message gets one
 * paragraph for each of the base and target levels that lacks read permission. validate fires
 * VALIDATE before the superclass validation runs, and the booked consolidatables are just the
 * container's profit center.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class InterCompanyConsolidationBEDPSectionModel extends BusinessEventDPSectionModel {
    
    /**
     * Property name fired by validate before the superclass validation runs.
     */
    public static final String VALIDATE = "validate";
    
    @Override
    protected boolean isEditPermissionGranted() {
        // editing requires write permission on the target valuation level
        InterCompanyConsolidationBEDataContainer container = (InterCompanyConsolidationBEDataContainer) get("container");
        // The target valuation level is checked first; the superclass check runs only if it
        // passes.
        return SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), true)
               && super.isEditPermissionGranted();
    }
    
    @Override
    protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
        // The superclass list is extended in place and returned, so its paragraphs come first.
        List<ParagraphBlock> list = super.getMissingReadPermissionParagraphBlocks();
        addReadPermissionParagraphs(list, (InterCompanyConsolidationBEDataContainer) get("container"));
        return list;
    }
    
    @Override
    protected boolean validate() {
        // Fired on every validation, whatever super.validate returns.
        firePropertyChange(VALIDATE);
        return super.validate();
    }
    
    @Override
    protected Set<IdentifiableView> getBookedConsolidatables() {
        InterCompanyConsolidationBEDataContainer container = (InterCompanyConsolidationBEDataContainer) get("container");
        // Always exactly one element, the container's profit center, even when that profit center
        // is null.
        return Collections.singleton(container.getProfitCenter());
    }
    
    private void addReadPermissionParagraphs(List<ParagraphBlock> paragraphs, InterCompanyConsolidationBEDataContainer container) {
        // read permission is required on both the base and the target valuation level:
        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getBaseValuationLevel(), false)) {
            UIText text = (UIText) (Object) UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
                    .param("%1", container.getBaseValuationLevel().getNameData()).build();
            paragraphs.add(new PhraseTokenizer((Data) text).createParagraphBlock());
        }
        if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), false)) {
            UIText text = (UIText) (Object) UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
                    .param("%1", container.getTargetValuationLevel().getNameData()).build();
            paragraphs.add(new PhraseTokenizer((Data) text).createParagraphBlock());
        }
    }
    
}
