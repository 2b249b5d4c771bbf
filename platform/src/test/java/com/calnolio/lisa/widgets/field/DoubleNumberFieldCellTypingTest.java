package com.calnolio.lisa.widgets.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DoubleNumberFieldCellTypingTest {

	/** A rate table's cell (Wechselkurse): an edit left alone keeps the rate's decimals, and a rate typed replaces the one shown. */
	@Test
	void aRateTypedIntoACellReplacesItsValueAndOneLeftAloneKeepsItsDecimals() {
		System.setProperty("java.awt.headless", "true");
		DoubleNumberField field = new DoubleNumberField();
		field.getEditorComponent(1.08751);
		assertEquals(1.08751, field.getCellEditorValue());

		field.getEditorComponent(1.08751);
		// as the table hands the keys that start the edit to the editor
		field.replaceSelection("1,0875");
		assertEquals(1.0875, field.getCellEditorValue());
	}
}
