/*
 * Shows a detail section for an attribute, backed by a DefaultDPSectionModel: a label with the
 * model's "key_type" value, and a name field bound to the model key "name" whose editability
 * follows the section's usable state.
 */
package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.awt.BorderLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

/**
 * The detail section of an attribute: its kind and its name, which can be edited.
 */
public class AttributeDPSection extends DPSection {

	private final FormPanel form = new FormPanel();
	private PanelDataField nameField;

	@Override
	public Class<? extends DPSectionModel> getDPSectionModelClass() {
		return DefaultDPSectionModel.class;
	}

	@Override
	public void initDPSection() {
		// The field is built in initDPSection because it needs the section's context, so it is
		// null before initialisation.
		nameField = new PanelDataField(context, Name.TYPE);
		nameField.setModelAndKey(model, "name");
		// The type label spans both columns above the name row.
		form.add(0, 0, 2, 1, new PanelLabel(model, "key_type"), FormAlignment.WEST);
		form.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		form.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
		// Column 1 takes the spare width, so the name field widens with the panel.
		form.addColToFillIfSpaceAvailable(1);
		add(form, BorderLayout.NORTH);
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Attribut");
	}

	@Override
	public HelpID getHelpID() {
		return HelpID.create("AttributeDPSection");
	}

	@Override
	public void setUsableComponents(boolean usable) {
		// Guard for calls made before initDPSection has created the field.
		if (nameField != null) {
			nameField.setUsable(usable);
		}
	}
}
