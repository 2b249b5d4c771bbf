package com.calnolio.lisa.widgets.layout;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.FormPanel;

/** Fields of a detail panel's forms that a user can reach and type into. */
class FormInScrollPaneTest {

	@Test
	void anEmptyTextFieldPlacedWithoutFillCanBeTypedInto() {
		System.setProperty("java.awt.headless", "true");
		// as Mein Report's Zu suchender Text
		FormPanel form = new FormPanel(false);
		PanelStringField text = new PanelStringField();
		form.add(0, 0, new JLabel("Zu suchender Text"), FormLayout.LABEL_WEST);
		form.add(1, 0, text);
		form.setSize(form.getPreferredSize());
		form.doLayout();

		assertTrue(text.getWidth() > 100, "width " + text.getWidth());
	}
}
