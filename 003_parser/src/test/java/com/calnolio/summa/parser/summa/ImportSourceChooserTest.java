package com.calnolio.summa.parser.summa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import com.calnolio.lisa.widgets.field.StringField;

import org.junit.jupiter.api.Test;

class ImportSourceChooserTest {

	/**
	 * Issue 178: a Datenquelle's Konfiguration (Frei definierbarer Aufbau): its empty cell and column fields are laid out wide
	 * enough for a cell such as "E3E3", which their form doesn't lay out anew as it is typed.
	 */
	@Test
	void emptyCellAndColumnFieldsAreLaidOutWideEnoughForACell() throws Exception {
		System.setProperty("java.awt.headless", "true");
		TransactionSettingsPanel panel = new TransactionSettingsPanel(new SEPTabbedConfigPanel(null));
		panel.setSize(panel.getPreferredSize());
		layOut(panel);
		List<StringField> fields = new ArrayList<>();
		fields(panel, fields);
		assertEquals(4, fields.size());
		for (StringField field : fields) {
			int cell = field.getFontMetrics(field.getFont()).stringWidth("E3E3");
			assertTrue(field.getWidth() > cell, field.getWidth() + " for " + cell);
		}
	}

	private static void fields(Container container, List<StringField> fields) {
		for (Component child : container.getComponents()) {
			if (child instanceof ImportSourceChooser || child instanceof ConfigFields.ColumnField) {
				fields.add((StringField) ((Container) child).getComponent(0));
			} else if (child instanceof Container) {
				fields((Container) child, fields);
			}
		}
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
