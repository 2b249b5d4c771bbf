package com.calnolio.lisa.widgets.layout;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.field.StringField;

/** Fields of a detail panel's forms that a user can reach and type into. */
class FormInScrollPaneTest {

	@Test
	void emptyFieldsPlacedWithoutFillCanBeTypedInto() {
		System.setProperty("java.awt.headless", "true");
		// as Mein Report's Zu suchender Text and Zu suchender Betrag
		FormPanel form = new FormPanel(false);
		PanelStringField text = new PanelStringField();
		PanelFormattedNumberField value = new PanelFormattedNumberField();
		value.setValue(null);
		form.add(0, 0, new JLabel("Zu suchender Text"), FormLayout.LABEL_WEST);
		form.add(1, 0, text);
		form.add(0, 1, new JLabel("Zu suchender Betrag"), FormLayout.LABEL_WEST);
		form.add(1, 1, value);
		form.setSize(form.getPreferredSize());
		form.doLayout();

		assertTrue(text.getWidth() > 100, "width " + text.getWidth());
		assertTrue(value.getWidth() > 100, "width " + value.getWidth());
	}

	@Test
	void aFieldShownHasItsFormLaidOutAnew() {
		// as a value column's "Manuelle Überschrift", shown once its box is ticked (and the user panel's "bis" date of a
		// block): a text field alone revalidates only itself
		boolean[] revalidated = {false};
		InnerFormPanel form = new InnerFormPanel() {
			@Override
			public void revalidate() {
				revalidated[0] = true;
			}
		};
		StringField heading = new StringField();
		form.add(heading);
		heading.setVisible(false);
		revalidated[0] = false;
		heading.setVisible(true);
		assertTrue(revalidated[0]);
	}
}
