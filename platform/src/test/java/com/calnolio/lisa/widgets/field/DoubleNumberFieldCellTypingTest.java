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
}
