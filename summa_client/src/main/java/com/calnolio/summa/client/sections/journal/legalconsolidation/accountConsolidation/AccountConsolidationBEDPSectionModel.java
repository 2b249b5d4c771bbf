/*
 * Holds the section model for the account consolidation detail panel, with the container stored
 * under "container". The booked consolidatables are just the container's profit center. Editing
 * also needs write access to the target valuation level. Missing read permissions add one
 * paragraph for each unreadable valuation level, and validate fires VALIDATE before the base
 * validation.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;

public class AccountConsolidationBEDPSectionModel extends BusinessEventDPSectionModel {

	/**
	 * Property name fired with no value at the start of every validate call.
	 */
	public static final String VALIDATE = "validate";
	
	@Override
	protected Set<IdentifiableView> getBookedConsolidatables() {
		return Collections.singleton(((AccountConsolidationBEDataContainer) get("container")).getProfitCenter());
	}
	
	@Override
	protected boolean isEditPermissionGranted() {
		// The valuation-level check runs first, and the && skips the superclass check when it
		// fails.
		return SummaPermissions.isValuationLevelAccessPermissionGranted(((AccountConsolidationBEDataContainer) get("container")).getTargetValuationLevel(), true) && super.isEditPermissionGranted();
	}
	
	@Override
	protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
		List<ParagraphBlock> blocks = super.getMissingReadPermissionParagraphBlocks();
		addReadPermissionParagraphs(blocks, (AccountConsolidationBEDataContainer) get("container"));
		return blocks;
	}
	
    @Override
    protected boolean validate() {
        firePropertyChange(VALIDATE);
        return super.validate();
    }
        
	private void addReadPermissionParagraphs(List<ParagraphBlock> blocks, AccountConsolidationBEDataContainer container) {
		// Base and target levels are checked independently, so a user lacking read access to both
		// gets two paragraphs from the same template.
		if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getBaseValuationLevel(), false)) {
	    	UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.").param("%1", container.getBaseValuationLevel().getNameData()).build();
	        blocks.add(new PhraseTokenizer(text).createParagraphBlock());
		}
		if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), false)) {
			UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.").param("%1", container.getTargetValuationLevel().getNameData()).build();
			blocks.add(new PhraseTokenizer(text).createParagraphBlock());
		}
	}
}
