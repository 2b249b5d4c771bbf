package com.calnolio.sarah.client.user;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Locale;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * The tab with the language of the user interface and the locale values are formatted with; both
 * are locales of the section model.
 */
public class UserLanguageAndFormattingConfigurationDPSectionTab extends DPSectionTab {

	public static final String KEY_LANGUAGE = "uiLocale";
	public static final String KEY_FORMATTING = "formatLocale";

	private static final Locale[] LANGUAGES = { Locale.GERMAN, Locale.ENGLISH };
	private static final Locale[] FORMATS = { Locale.GERMANY, Locale.UK, Locale.US, new Locale("de", "AT"), new Locale("de", "CH") };

	private final ListSelectionField<Locale> languageField = new ListSelectionField<>(Arrays.asList(LANGUAGES));
	private final ListSelectionField<Locale> formattingField = new ListSelectionField<>(Arrays.asList(FORMATS));
	@Nullable
	private DPSectionModel model;
	private boolean updating;

	public UserLanguageAndFormattingConfigurationDPSectionTab() {
		super(UIText.DE("Sprache und Format"), false);
		FormPanel form = new FormPanel();
		form.add(0, 0, LNLabel.createCaption(UIText.DE("Sprache:")), FormAlignment.LABEL_WEST);
		form.add(1, 0, languageField, FormAlignment.HORIZONTAL_FILL);
		form.add(0, 1, LNLabel.createCaption(UIText.DE("Zahlen- und Datumsformat:")), FormAlignment.LABEL_WEST);
		form.add(1, 1, formattingField, FormAlignment.HORIZONTAL_FILL);
		form.addColToFillIfSpaceAvailable(1);
		getContentPanel().setLayout(new BorderLayout());
		getContentPanel().add(form, BorderLayout.NORTH);
		languageField.addActionListener(e -> write(KEY_LANGUAGE, languageField.getSelectedItem()));
		formattingField.addActionListener(e -> write(KEY_FORMATTING, formattingField.getSelectedItem()));
	}

	private void write(String key, Object value) {
		if (model != null && !updating) {
			model.set(key, value);
		}
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		model = dpSection.getDPSectionModel();
	}

	@Override
	protected void activate() {
		if (model == null) {
			return;
		}
		updating = true;
		try {
			languageField.setSelectedItem(model.get(KEY_LANGUAGE));
			formattingField.setSelectedItem(model.get(KEY_FORMATTING));
		} finally {
			updating = false;
		}
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		languageField.setUsable(usable);
		formattingField.setUsable(usable);
	}
}
