/*
 * Asks the user for a company id, a month and the first and last month of a range, then builds a
 * SummaJDBCParser value holder from them and lets SummaJDBCParser.Transformer turn the given query
 * into the text to run. A second dialog shows that text in an editable area, and OK returns the
 * text as it then stands. Cancelling either dialog returns null. A badly formed month or a failed
 * transform is shown in an error dialog and also returns null.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.time.YearMonth;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the values a query is tested with (legal entity, month and months of the range) and
 * gives the query with its placeholders replaced by them.
 */
final class TestQueryDialog {

	/**
	 * The class is only used through its static methods, so it is never instantiated.
	 */
	private TestQueryDialog() {
	}

	/**
	 * @return the query ready to run; null where the user cancelled or the query can't be made
	 *         ready (the user is told why)
	 */
	@Nullable
	static String showDialog(@Nullable Component parent, @Nullable UIContext uiContext, @NotNull String sql) {
		YearMonth now = YearMonth.now();
		JTextField companyField = new JTextField(20);
		// %04d-%02d pads the year to four digits and the month to two, so month 3 shows as 03,
		// which is the form month() accepts.
		JTextField monthField = new JTextField(String.format("%04d-%02d", now.getYear(), now.getMonthValue()), 8);
		// The range defaults to January through December of the current year.
		JTextField firstMonthField = new JTextField(String.format("%04d-01", now.getYear()), 8);
		JTextField lastMonthField = new JTextField(String.format("%04d-12", now.getYear()), 8);
		JPanel fields = new JPanel(new GridLayout(4, 2, 5, 5));
		fields.add(new JLabel("Buchungskreis (ID in der Datenquelle):"));
		fields.add(companyField);
		fields.add(new JLabel("Monat (JJJJ-MM):"));
		fields.add(monthField);
		fields.add(new JLabel("Erster Monat des Zeitraums (JJJJ-MM):"));
		fields.add(firstMonthField);
		fields.add(new JLabel("Letzter Monat des Zeitraums (JJJJ-MM):"));
		fields.add(lastMonthField);
		// Any result other than OK, including closing the window, returns before any field is
		// parsed.
		if (JOptionPane.showConfirmDialog(parent, fields, "SQL-Abfrage testen", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		String transformed;
		try {
			// month() throws IllegalArgumentException on a wrong format, and the catch below
			// handles it together with TransformException.
			Month first = month(firstMonthField.getText());
			Month last = month(lastMonthField.getText());
			// The range is ordered before it is built, so a first month of 12 and a last month of
			// 01 in the same year give the range 01 to 12.
			SummaJDBCParser.TransformerValueHolder values = new SummaJDBCParser.DefaultTransformerValueHolder(
					companyField.getText().trim(), null, null, month(monthField.getText()),
					first.compareTo(last) <= 0 ? new MonthRange(first, last) : new MonthRange(last, first));
			transformed = new SummaJDBCParser.Transformer(values).transform(sql);
		} catch (SummaJDBCParser.TransformException | IllegalArgumentException e) {
			// The exception's own message is shown unchanged as the error text.
			JOptionPane.showMessageDialog(parent, e.getMessage(), "SQL-Abfrage testen", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		JTextArea area = new JTextArea(transformed, 12, 60);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JLabel("Die folgende Abfrage wird ausgeführt:"), BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(600, 250));
		panel.add(scroll, BorderLayout.CENTER);
		if (JOptionPane.showConfirmDialog(parent, panel, "SQL-Abfrage testen", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		// The text is read back from the area, so edits made in the second dialog are what is
		// returned, not the transformed text.
		return area.getText();
	}

	/**
	 * @throws IllegalArgumentException if the text is no month as JJJJ-MM
	 */
	private static Month month(String text) {
		String t = text.trim();
		// After trimming, the text must be exactly four digits, a dash and two digits, so "2024-1"
		// is rejected; the month's value range is left to MonthFactory.createMonth.
		if (!t.matches("\\d{4}-\\d{2}")) {
			throw new IllegalArgumentException("'" + t + "' ist kein Monat (JJJJ-MM).");
		}
		// substring(5) skips the dash at index 4.
		return MonthFactory.createMonth(Integer.parseInt(t.substring(0, 4)), Integer.parseInt(t.substring(5)));
	}
}
