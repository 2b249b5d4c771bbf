/*
 * Shows the texts newly added with a feature, as the heading in the UI says, in a list editor on a
 * detail-panel tab. The editor is created and made visible in the constructor but has no model
 * until initDPSection wraps the section's model in a SourceCodeListEditorModel. initUI places a
 * caption above the editor, and activate and deactivate do nothing, so the list is refreshed only
 * through its model.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

class InternationalizationTab extends DPSectionTab {

	private DPSectionModel sectionModel;

	// ------------------- UI -------------------------------------------------
	private final ListEditor editor;

	// ==================================================================================================================

	InternationalizationTab(Data cfg) {
		super(cfg);
		this.editor = new ListEditor();
		editor.setVisible(true);
	}

	// ==================================================================================================================
	// DPSectionTab
	// ==================================================================================================================

	@Override
	public Data getTitle() {
		return UIText.DE("Internationalisierung");
	}

	/**
	 * No listeners are registered or removed here; any updates to the list come from the model
	 * given in initDPSection.
	 */
	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	/**
	 * The section model is kept in a field and passed to the editor's model, so the editor reads
	 * from the section's data.
	 */
	protected void initDPSection(DPSection dpSection) {
		sectionModel = dpSection.getDPSectionModel();

		editor.setModel(new SourceCodeListEditorModel(sectionModel));
	}

	/**
	 * The caption goes in row 0 and the editor in row 1, both stretched across the panel width.
	 */
	@Override
	protected void initUI() {
		FormLayout layout = getContentPanelLayout();
		layout.add(0, 0, LNLabel.createText(UIText.DE("Mit diesem Feature neu hinzugefügte Texte:")), HORIZONTAL_FILL);
		layout.add(0, 1, editor, HORIZONTAL_FILL);
	}

}
