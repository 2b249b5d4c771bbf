package com.calnolio.summa.parser.summa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import com.calnolio.lisa.widgets.field.StringField;

import org.junit.jupiter.api.Test;

class ImportSourceChooserTest {

	/**
	 * Issue 178: a Datenquelle's Konfiguration (Frei definierbarer Aufbau): an empty cell field is laid out wide enough for a
	 * cell such as "E3E3", which its form doesn't lay out anew as it is typed.
	 */
	@Test
	void anEmptyCellFieldIsLaidOutWideEnoughForACell() throws Exception {
		System.setProperty("java.awt.headless", "true");
		TransactionSettingsPanel panel = new TransactionSettingsPanel(new SEPTabbedConfigPanel(null));
		panel.setSize(panel.getPreferredSize());
		layOut(panel);
		StringField field = field(panel);
		int cell = field.getFontMetrics(field.getFont()).stringWidth("E3E3");
		assertTrue(field.getWidth() > cell, field.getWidth() + " for " + cell);
	}

	private static StringField field(Container container) {
		for (Component child : container.getComponents()) {
			StringField found = child instanceof ImportSourceChooser ? (StringField) ((Container) child).getComponent(0)
					: child instanceof Container ? field((Container) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void layOut(Container container) {
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				layOut((Container) child);
			}
		}
	}
}
