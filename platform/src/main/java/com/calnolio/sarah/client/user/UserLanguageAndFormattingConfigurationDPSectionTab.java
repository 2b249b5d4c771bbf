/*
 * Builds one labelled combo box per chooser row (language, date format, number format,
 * negative-number format), fills it with that row's choices and shows each choice by the row's
 * text. Each combo model is bound to the section model under the row's key once the section is
 * known, so a choice lands in the section model under that key. Activation, deactivation and
 * usability are passed on to all four fields.
 */
package com.calnolio.sarah.client.user;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.locale.uilangueandformatting.UIDateFormatChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UILanguageAndFormattingChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UILanguageChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UINegativeNumberFormatChooserRow;
import com.calnolio.lisa.locale.uilangueandformatting.UINumberFormatChooserRow;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;

/**
 * The tab with the user's language and formats, as Extras › Sprache und Formate offers them: each
 * a choice of its chooser row, under the row's key in the section model (the keys the user keeps
 * them by).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class UserLanguageAndFormattingConfigurationDPSectionTab extends DPSectionTab {

	// One static list shared by every instance; its order gives each chooser its grid row, 0 to 3.
	private static final List<UILanguageAndFormattingChooserRow> ROWS = List.of(new UILanguageChooserRow(),
			new UIDateFormatChooserRow(), new UINumberFormatChooserRow(), new UINegativeNumberFormatChooserRow());

	// Combo models are keyed by chooser key for binding in initDPSection; the fields are kept
	// apart to forward activation, deactivation and usability.
	private final Map<String, PanelComboBoxModel<Object>> models = new LinkedHashMap<>();
	private final List<ListSelectionField<Object>> fields = new ArrayList<>();

	public UserLanguageAndFormattingConfigurationDPSectionTab() {
		super(UIText.DE("Sprache und Format"), false);
		FormPanel form = new FormPanel();
		for (int row = 0; row < ROWS.size(); row++) {
			UILanguageAndFormattingChooserRow chooser = ROWS.get(row);
			PanelComboBoxModel<Object> model = new PanelComboBoxModel<>();
			model.setItemList(chooser.getChoices());
			ListSelectionField<Object> field = new ListSelectionField<>(model);
			// A null value, meaning nothing chosen, is shown as null and never handed to the
			// chooser.
			field.addDisplayValueExtractor(value -> value == null ? null : chooser.getText(value));
			models.put(chooser.getKey(), model);
			fields.add(field);
			form.add(0, row, LNLabel.createCaption(chooser.getCaption()), FormAlignment.LABEL_WEST);
			form.add(1, row, field, FormAlignment.HORIZONTAL_FILL);
		}
		// Only column 1, the combo boxes, takes extra width.
		form.addColToFillIfSpaceAvailable(1);
		getContentPanel().setLayout(new BorderLayout());
		getContentPanel().add(form, BorderLayout.NORTH);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		models.forEach((key, model) -> model.setModelAndKey(dpSection.getDPSectionModel(), key));
	}

	@Override
	protected void activate() {
		// Each field is activated and deactivated together with the tab.
		fields.forEach(ListSelectionField::activate);
	}

	@Override
	protected void deactivate() {
		fields.forEach(ListSelectionField::deactivate);
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		fields.forEach(field -> field.setUsable(usable));
	}
}
