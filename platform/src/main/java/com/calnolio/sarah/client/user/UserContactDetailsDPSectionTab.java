/*
 * Builds a two-row form of text fields for the e-mail address and the phone number, and binds each
 * field to the section model under its key once the section is known, so the section model holds
 * the values rather than the tab. Usability is passed on to every field.
 */
package com.calnolio.sarah.client.user;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;

/**
 * The tab with the contact details of a user (e-mail address, phone number), each a text of the
 * section model.
 */
public class UserContactDetailsDPSectionTab extends DPSectionTab {

	public static final String KEY_EMAIL = "email_Address";
	public static final String KEY_PHONE = "phone_Number";

	/**
	 * Keyed by the section-model key; insertion order keeps the e-mail row ahead of the phone row
	 * when the fields are bound.
	 */
	private final Map<String, PanelStringField> fields = new LinkedHashMap<>();

	public UserContactDetailsDPSectionTab() {
		super(UIText.DE("Kontaktdaten"), false);
		FormPanel form = new FormPanel();
		addRow(form, 0, UIText.DE("E-Mail-Adresse:"), KEY_EMAIL);
		addRow(form, 1, UIText.DE("Telefon:"), KEY_PHONE);
		// Only the field column takes extra width; with the form placed at the top, extra height
		// stays empty below it.
		form.addColToFillIfSpaceAvailable(1);
		getContentPanel().setLayout(new BorderLayout());
		getContentPanel().add(form, BorderLayout.NORTH);
	}

	private void addRow(FormPanel form, int row, UIText label, String key) {
		PanelStringField field = new PanelStringField();
		fields.put(key, field);
		form.add(0, row, LNLabel.createCaption(label), FormAlignment.LABEL_WEST);
		form.add(1, row, field, FormAlignment.HORIZONTAL_FILL);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		fields.forEach((key, field) -> field.setModelAndKey(dpSection.getDPSectionModel(), key));
	}

	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		// Without this the fields would stay editable while the tab itself is not.
		fields.values().forEach(field -> field.setUsable(usable));
	}
}
