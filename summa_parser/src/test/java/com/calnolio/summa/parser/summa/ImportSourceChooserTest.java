package com.calnolio.summa.parser.summa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.calnolio.lisa.widgets.field.StringField;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ImportSourceChooserTest {

	/**
	 * A Datenquelle's Konfiguration (Frei definierbarer Aufbau): its empty cell and column fields are laid out wide
	 * enough for a cell such as "E3E3", which their form doesn't lay out anew as it is typed.
	 */
	@Test
	void emptyCellAndColumnFieldsAreLaidOutWideEnoughForACell() throws Exception {
		System.setProperty("java.awt.headless", "true");
		onEventThread(() -> {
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
			return null;
		});
	}

	/**
	 * A Datenquelle's Konfiguration (Allgemein): the field of "Folgendes Arbeitsblatt einlesen:" is laid out at
	 * the 150 px its panel sets, empty and with a sheet name typed.
	 */
	@Test
	void theSheetNameFieldIsLaidOutAtTheWidthItsPanelSets() throws Exception {
		System.setProperty("java.awt.headless", "true");
		onEventThread(() -> {
			SheetImportPanel panel = new SheetImportPanel(new SEPTabbedConfigPanel(null));
			Field field = SheetImportPanel.class.getDeclaredField("sheetNameField");
			field.setAccessible(true);
			StringField name = (StringField) field.get(panel);
			for (String typed : new String[] {"", "Bilanz"}) {
				name.setText(typed);
				panel.setSize(741, 600);
				layOut(panel);
				assertEquals(150, name.getWidth(), typed);
			}
			return null;
		});
	}

	/** Runs the body on the event thread, which a display's other events use too, and waits for it. */
	static void onEventThread(Callable<Void> body) throws Exception {
		FutureTask<Void> task = new FutureTask<>(body);
		SwingUtilities.invokeLater(task);
		task.get();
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
