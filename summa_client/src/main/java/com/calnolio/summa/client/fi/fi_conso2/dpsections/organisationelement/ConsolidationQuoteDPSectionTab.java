/*
 * Shows a tab with a single percentage field bound to the section model's "quote" key. The tab is
 * shown only while the model's "quoteEditable" flag is true. initDPSection binds the field and
 * keeps the model, which activate needs. initUI puts a caption and the field side by side in one
 * row.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.i18n.UIText;

final class ConsolidationQuoteDPSectionTab extends DPSectionTab {

	private final PanelPercentageNumberField quoteField;
	
	private DPSectionModel model;
	
	ConsolidationQuoteDPSectionTab() {
		super(UIText.DE("Konsolidierungsquote"));
		this.quoteField = new PanelPercentageNumberField(
				PanelPercentageNumberField.WIDTH_VERY_LARGE_NUMBER_FIELD, 0.00000010, 1.00);
	}

	@Override
	protected void initDPSection(final DPSection dpSection) {
		// Kept in a field because activate has no section parameter and must read the flag again.
		this.model = dpSection.getDPSectionModel();
		this.quoteField.setModelAndKey(dpSection.getDPSectionModel(), "quote");
		this.setShow((Boolean) this.model.get("quoteEditable"));
	}

	@Override
	protected void activate() {
		// Reads the flag each time the tab is activated, so a change made while the tab was
		// inactive shows or hides it.
		this.setShow((Boolean) this.model.get("quoteEditable"));
	}

	@Override
	protected void deactivate() {
		// Nothing here.
	}

	@Override
	protected void initUI() {
		FormLayout layout = this.getContentPanelLayout();
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Quote:")));
		layout.add(1, 0, this.quoteField, FormPanel.WEST);
	}

}
