package com.calnolio.lisa.widgets.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

		// F2: the editor takes the focus, and the keys typed then replace the rate too
		new javax.swing.JTable().add(field.getEditorComponent(1.08751));
		field.processFocusEvent(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_GAINED));
		field.replaceSelection("1,2");
		assertEquals(1.2, field.getCellEditorValue());
	}

	/** A Wechselkurs cell (minimum 0): a negative rate is refused, an emptied cell hands on none (the month before's rate then). */
	@Test
	void aRateCellRefusesANegativeAndHandsOnNoneWhenEmptied() {
		System.setProperty("java.awt.headless", "true");
		DoubleNumberField rate = new DoubleNumberField();
		rate.setMinValue(0.0);
		javax.swing.JTable table = new javax.swing.JTable();
		for (String typed : new String[] {"-5", "(5,00)"}) {
			table.add(rate.getEditorComponent(1.5));
			rate.replaceSelection(typed);
			assertEquals(1.5, rate.getCellEditorValue());
		}
		table.add(rate.getEditorComponent(1.5));
		rate.replaceSelection("");
		assertNull(rate.getCellEditorValue());
	}

	/** A user-defined time series' value cell under an English machine locale: "12,5" keeps its one decimal, shown as typed. */
	@Test
	void aTimeSeriesValueKeepsTheDecimalsTypedInTheDisplayFormat() throws java.text.ParseException {
		System.setProperty("java.awt.headless", "true");
		java.util.Locale machine = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.US);
		try {
			VariableDecimalsFormattedNumberField cell = new VariableDecimalsFormattedNumberField(new com.calnolio.lisa.util.FormattedNumber(0, 0, true), 5);
			cell.setText("12,5");
			cell.commitEdit();
			cell.setValue(cell.getValue());
			cell.setValue(cell.getValue());
			assertEquals("12,5", cell.getText());
		} finally {
			java.util.Locale.setDefault(machine);
		}
	}

	/** The Prognoseassistent's Steigerungsfaktor, a percentage field that may not be empty: emptied, it keeps its rate. */
	@Test
	void anEmptiedPercentageFieldThatMayNotBeEmptyKeepsItsValue() throws java.text.ParseException {
		System.setProperty("java.awt.headless", "true");
		PercentageNumberField field = new PercentageNumberField(new com.calnolio.lisa.util.PercentageNumber(0.10, 4, false),
				Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false);
		field.setText("");
		field.commitEdit();
		assertEquals(0.10, field.getPercentageNumber().doubleValue());
	}

	/**
	 * An emptied percentage: a field (a configuration's Umzugliedernder Betrag, the traffic-light thresholds) and a
	 * payment part's cell keep their value; a credit tab's cell hands on none, which the tab stores as 0.
	 */
	@Test
	void anEmptiedPercentageKeepsItsValueUnlessACellMayBeEmpty() throws java.text.ParseException {
		System.setProperty("java.awt.headless", "true");
		PercentageNumberField regroup = new PercentageNumberField(0.0, 1.0);
		regroup.setValue(new com.calnolio.lisa.util.PercentageNumber(0.25, 4, true));
		regroup.setText("");
		regroup.commitEdit();
		assertEquals(0.25, regroup.getPercentageNumber().doubleValue());
		assertTrue(regroup.getText().startsWith("25"), regroup.getText()); // shown again, as on Enter

		FormattedNumberField limit = new FormattedNumberField(0.0, Double.POSITIVE_INFINITY); // Paarweise's Schwellenwert
		limit.setValue(new com.calnolio.lisa.util.FormattedNumber(1000L, 2, true));
		limit.setText("");
		limit.commitEdit();
		assertEquals(1000L, limit.getFormattedNumber().longValue());

		javax.swing.JTable table = new javax.swing.JTable();
		PercentageNumberField part = new PercentageNumberField();
		part.setMinValue(0.0);
		part.setMaxValue(1.0);
		table.add(part.getEditorComponent(new com.calnolio.lisa.util.PercentageNumber(0.4, 2, true)));
		part.setText("");
		assertEquals(0.4, ((com.calnolio.lisa.util.PercentageNumber) part.getCellEditorValue()).doubleValue());

		PercentageNumberField credit = new PercentageNumberField(new com.calnolio.lisa.util.PercentageNumber(0.0, 4, true), 0.0, 1.0);
		table.add(credit.getEditorComponent(new com.calnolio.lisa.util.PercentageNumber(0.1, 4, true)));
		credit.setText("");
		assertNull(credit.getCellEditorValue());
	}

	/** Deutsch with "1,234,567.89" chosen (Extras › Sprache und Formate): a Betrag, a Quote and a time series' value read and show that format, as the grids do. */
	@Test
	void numberFieldsReadAndShowTheNumberFormatTheUserChose() throws java.text.ParseException {
		System.setProperty("java.awt.headless", "true");
		ln.base_data.locale.DataFormatContext shown = ln.base_data.locale.DisplayDataFormatContextManager.getDisplayDataFormatContext();
		ln.base_locale.UINumberFormat chosen = com.calnolio.lisa.locale.UILocaleManager.getUINumberFormat();
		com.calnolio.lisa.locale.UILocaleManager.getInstance().setUINumberFormat(ln.base_locale.UINumberFormat.COMMA_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR);
		try {
			FormattedNumberField amount = new FormattedNumberField();
			amount.setText("1,234.5");
			amount.commitEdit();
			amount.setValue(amount.getValue());
			assertEquals(1234.5, amount.getFormattedNumber().doubleValue());
			assertEquals("1,234.50", amount.getText());

			PercentageNumberField quote = new PercentageNumberField(new com.calnolio.lisa.util.PercentageNumber(0.0, 7, true), 0.0, 1.0);
			quote.setText("12.5");
			quote.commitEdit();
			quote.setValue(quote.getValue());
			assertEquals(0.125, quote.getPercentageNumber().doubleValue());
			assertEquals("12.50000\u00a0%", quote.getText());

			VariableDecimalsFormattedNumberField cell = new VariableDecimalsFormattedNumberField(new com.calnolio.lisa.util.FormattedNumber(0, 0, true), 5);
			cell.setText("2,275.4");
			cell.commitEdit();
			assertEquals("2,275.4", cell.getText());
		} finally {
			com.calnolio.lisa.locale.UILocaleManager.getInstance().setUINumberFormat(chosen);
			ln.base_data.locale.DisplayDataFormatContextManager.setDisplayDataFormatContext(shown);
		}
	}

	/** A rate cell built before the user chose English's "1,234,567.89" and "(1234)" reads that format; an amount takes "-5" as well as "(5.00)". */
	@Test
	void fieldsReadTheFormatChosenAfterTheyWereBuiltAndAMinus() throws java.text.ParseException {
		System.setProperty("java.awt.headless", "true");
		ln.base_data.locale.DataFormatContext shown = ln.base_data.locale.DisplayDataFormatContextManager.getDisplayDataFormatContext();
		com.calnolio.lisa.locale.UILocaleManager manager = com.calnolio.lisa.locale.UILocaleManager.getInstance();
		ln.base_locale.UINumberFormat chosen = com.calnolio.lisa.locale.UILocaleManager.getUINumberFormat();
		ln.base_locale.UINegativeNumberFormat negatives = com.calnolio.lisa.locale.UILocaleManager.getUINegativeNumberFormat();
		DoubleNumberField rate = new DoubleNumberField();
		manager.setUINumberFormat(ln.base_locale.UINumberFormat.COMMA_GROUPING_SEPARATOR_WITH_DOT_DECIMAL_SEPARATOR);
		manager.setUINegativeNumberFormat(ln.base_locale.UINegativeNumberFormat.BRACKETED);
		try {
			rate.getEditorComponent(1.0);
			rate.replaceSelection("1,234.5");
			assertEquals(1234.5, rate.getCellEditorValue());

			FormattedNumberField amount = new FormattedNumberField();
			for (String typed : new String[] {"-5", "(5.00)"}) {
				amount.setText(typed);
				amount.commitEdit();
				assertEquals(-5.0, amount.getFormattedNumber().doubleValue());
			}
		} finally {
			manager.setUINumberFormat(chosen);
			manager.setUINegativeNumberFormat(negatives);
			ln.base_data.locale.DisplayDataFormatContextManager.setDisplayDataFormatContext(shown);
		}
	}

	/** Wechselkurse with "1 234 567,89" chosen: a rate typed into an edited cell with its spaces is taken whole, "12x" refused. */
	@Test
	void aRateTypedWithTheGroupingSpaceIsTakenWholeAndAMistypedOneIsRefused() {
		System.setProperty("java.awt.headless", "true");
		ln.base_data.locale.DataFormatContext shown = ln.base_data.locale.DisplayDataFormatContextManager.getDisplayDataFormatContext();
		com.calnolio.lisa.locale.UILocaleManager manager = com.calnolio.lisa.locale.UILocaleManager.getInstance();
		ln.base_locale.UINumberFormat chosen = com.calnolio.lisa.locale.UILocaleManager.getUINumberFormat();
		manager.setUINumberFormat(ln.base_locale.UINumberFormat.SPACE_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR);
		try {
			java.util.List<Object> taken = new java.util.ArrayList<>();
			com.calnolio.lisa.widgets.sheet.Sheet sheet = new com.calnolio.lisa.widgets.sheet.Sheet(1, 1);
			sheet.setFormula(new com.calnolio.lisa.widgets.sheet.CellFormula() {
				public Object getValue(com.calnolio.lisa.widgets.sheet.Cell cell) {
					return taken.isEmpty() ? null : taken.get(taken.size() - 1);
				}

				public boolean setValue(com.calnolio.lisa.widgets.sheet.Cell cell, Object value) {
					taken.add(value);
					return true;
				}
			});
			com.calnolio.lisa.widgets.table.LNCellFormat format = new com.calnolio.lisa.widgets.table.LNCellFormat(javax.swing.SwingConstants.RIGHT, true);
			format.setCellEditor(new DoubleNumberField());
			sheet.getCell(0, 0).setFormat(format);
			com.calnolio.lisa.widgets.sheet.SheetTable table = new com.calnolio.lisa.widgets.sheet.SheetTable(sheet);
			table.setUsable(true);
			table.setCurrentCell(0, 0);
			for (String typed : new String[] {"1 500,25", "12x"}) {
				table.getTable().editCell(0, 0);
				java.awt.Component editor = table.getTable().getJTable().getEditorComponent();
				for (char c : typed.toCharArray()) { // as the keys reach the cell's editor
					java.awt.KeyboardFocusManager keys = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
					keys.redispatchEvent(editor, new java.awt.event.KeyEvent(editor, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c), c));
					keys.redispatchEvent(editor, new java.awt.event.KeyEvent(editor, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c));
				}
				table.commitCellEditing();
			}
			// the space started no new edit that took "1" on its way; "12x" gives the rate back
			assertEquals(java.util.List.of(1500.25, 1500.25), taken);
		} finally {
			manager.setUINumberFormat(chosen);
			ln.base_data.locale.DisplayDataFormatContextManager.setDisplayDataFormatContext(shown);
		}
	}
}
