package com.calnolio.lisa.widgets.combobox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import com.calnolio.lisa.widgets.table.LNCellEditorListener;

import org.junit.jupiter.api.Test;

class SelectionFieldCellTypingTest {

	/** The characters a table hands a selection field in a cell (e.g. a currency in Neu › Wechselkurstabelle) choose its item. */
	@Test
	void typedCharactersChooseTheItemTheyBeginAndTheEditEndsWithTheCells() {
		System.setProperty("java.awt.headless", "true");
		ListSelectionField<String> field = new ListSelectionField<>(Arrays.asList("Anzeigewährungen", "EUR", "USD"));
		boolean[] committed = new boolean[1];
		field.setCellEditorListener(new LNCellEditorListener() {
			@Override
			public void editingCommited() {
				committed[0] = true;
			}

			@Override
			public void editingAborted() {
			}
		});
		JComponent editor = field.getEditorComponent(null);
		for (char c : "us".toCharArray()) {
			KeyEvent typed = new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
			field.processKeyBinding(KeyStroke.getKeyStrokeForEvent(typed), typed, JComponent.WHEN_FOCUSED, false);
		}
		assertEquals("USD", field.getCellEditorValue());
		assertFalse(committed[0]);
	}

	/** A field showing its items by a name (e.g. the languages in Sprache und Formate) chooses the item whose name is typed. */
	@Test
	void typedCharactersChooseTheItemWhoseShownTextTheyBegin() {
		System.setProperty("java.awt.headless", "true");
		ListSelectionField<String> field = new ListSelectionField<>(Arrays.asList("ru", "zh"));
		field.addDisplayValueExtractor(item -> "zh".equals(item) ? "Chinesisch" : "Russisch");
		assertEquals(1, field.getKeySelectionManager().selectionForKey('C', field.getModel()));
	}
}
