/*
 * Section model for a partner account consolidation business event that adds checks on top of
 * BusinessEventDPSectionModel. Editing needs access to the target valuation level in addition to
 * the inherited permission. Missing-permission messages gain one paragraph for each valuation
 * level that fails the access check. The flag userMustUpdateBE is cleared on every load, and while
 * it is set, validate shows an error and fails.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.summa.client.sections.journal.BusinessEventDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public final class PartnerAccountConsolidationBEDPSectionModel extends BusinessEventDPSectionModel {

	@Override
	public void loadData() throws LoadDataException {
		// Reset after the inherited load, so a fresh load never starts with the update block set.
		super.loadData();
		set("userMustUpdateBE", false);
	}

	public boolean isShowPleaseWaitMessage() {
		return true;
	}

	@Override
	protected boolean isEditPermissionGranted() {
		PartnerAccountConsolidationBEDataContainer container =
				(PartnerAccountConsolidationBEDataContainer) get("container");
		// Checked with the flag true, while the read paragraphs below pass false. Both the
		// valuation level check and the inherited check must pass.
		return SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), true)
				&& super.isEditPermissionGranted();
	}

	@Override
	protected List<ParagraphBlock> getMissingReadPermissionParagraphBlocks() {
		List<ParagraphBlock> blocks = super.getMissingReadPermissionParagraphBlocks();
		addValuationLevelReadParagraphs(blocks, (PartnerAccountConsolidationBEDataContainer) get("container"));
		return blocks;
	}

	@Override
	protected boolean validate() {
		PartnerAccountConsolidationBEDataContainer container = (PartnerAccountConsolidationBEDataContainer) getContainer();

		// Checks run in this order: deferred-tax configuration first, then the pending update
		// flag, and only then the inherited validation. Each failure shows an error dialog and
		// returns at once.
		if (!container.isDeferredTaxesValid()) {
			LNOptionPane.showErrorMessage(context.getXWindow(), (Data) Text.NIL, (Data) UIText.DE(
					"Bitte vervollst\u00e4ndigen Sie die Konfiguration f\u00fcr die Berechnung der latenten Steuern!"));
			return false;
		}

		if ((boolean) get("userMustUpdateBE")) {
			LNOptionPane.showErrorMessage(context.getXWindow(), (Data) Text.NIL, (Data) UIText.DE(
					"Bitte aktualisieren Sie den Konsolidierungsassistenten!"));
			return false;
		}

		return super.validate();
	}

	@Override
	protected Set<IdentifiableView> getBookedConsolidatables() {
		// Only the container's profit center counts as booked.
		return Collections.singleton(((PartnerAccountConsolidationBEDataContainer)get("container")).getProfitCenter());
	}

	private void addValuationLevelReadParagraphs(List<ParagraphBlock> blocks,
			PartnerAccountConsolidationBEDataContainer container) {

		// Base and target levels are checked separately, so if both fail, two paragraphs are added
		// even when both refer to the same level.
		if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getBaseValuationLevel(), false)) {
			UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
					.param("%1", container.getBaseValuationLevel().getNameData()).build();
			ParagraphBlock block = new PhraseTokenizer(text).createParagraphBlock();
			blocks.add(block);
		}
		if (!SummaPermissions.isValuationLevelAccessPermissionGranted(container.getTargetValuationLevel(), false)) {
			UIText text = UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.")
					.param("%1", container.getTargetValuationLevel().getNameData()).build();
			ParagraphBlock block = new PhraseTokenizer(text).createParagraphBlock();
			blocks.add(block);
		}

	}

}
