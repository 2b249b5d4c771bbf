package com.calnolio.lisa.widgets.layout;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.FormPanel;

class FormLayoutCollapseTest {

	/** Two components share a cell, one shown at a time; the form collapsed and expanded again shows the same one. */
	@Test
	void anExpandedFormShowsWhatItShowedBeforeItWasCollapsed() {
		System.setProperty("java.awt.headless", "true");
		FormPanel form = new FormPanel(true);
		JLabel shown = new JLabel("Buchung");
		JLabel hidden = new JLabel("Storno");
		hidden.setVisible(false);
		form.add(0, 0, shown, FormLayout.WEST);
		form.add(0, 0, hidden, FormLayout.WEST);
		FormLayout layout = form.getFormLayout();

		layout.setCollapsed(true);
		layout.setCollapsed(false);

		assertTrue(shown.isVisible());
		assertFalse(hidden.isVisible());
	}
}
