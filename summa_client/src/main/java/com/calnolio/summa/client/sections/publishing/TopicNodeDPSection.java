/*
 * Lays out the general panel of the topic-node detail section from widgets held by the parent
 * class. It shows the HelpID text field only while the model's "setHelpID" flag is true.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.i18n.UIText;

/**
 * Detail panel section view for topic nodes.
 * 
 */
public class TopicNodeDPSection extends AbstractTopicNodeDPSection {

	@Override
	protected FormPanel createGeneralPanel() {
		FormPanel panel = new FormPanel(UIText.DE("Allgemein"), true);
		FormLayout layout = FormLayout.createDefault(panel);
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
		layout.add(1, 0, 4, 1, panelTypeLabel, FormLayout.HORIZONTAL_FILL);

		layout.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		layout.add(1, 1, 4, 1, nameLabel, FormLayout.HORIZONTAL_FILL);

		layout.add(0, 2, LNLabel.createCaption(UIText.DE("HelpID:")), FormAlignment.LABEL_WEST);
		// The checkbox sits in column 1 and the HelpID field spans columns 2–3 beside it;
		// REMOVE_NOTHING is set as the layout's hide mode.
		layout.add(1, 2, helpIDCheckBox);
		layout.add(2, 2, 2, 1, helpIDStringField);

		layout.add(0, 3, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
		layout.add(1, 3, 2, 1, stateSelectionField, FormLayout.HORIZONTAL_FILL);
		layout.add(3, 3, lastUpdateLabel);

		layout.addColumnToFillIfSpaceAvailable(3);
		layout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

		panel.enableToggling("TopicGeneralPanel");
		return panel;
	}

	@Override
	protected void updateShownComponents() {
		// Expects a Boolean under "setHelpID"; the field is shown only while it is true.
		helpIDStringField.setVisible((Boolean) getDPSectionModel().get("setHelpID"));
	}
}
