package com.calnolio.lisa.panelwidgets;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A field for a postal code bound to a string value of a panel model. It takes letters, digits, blanks and hyphens
 * (postal codes of other countries have letters), at most {@link #MAX_LENGTH} of them.
 */
public class PanelZipCodeField extends PanelStringField {

	public static final int MAX_LENGTH = 10;

	public PanelZipCodeField() {
		setNullAllowed(true);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				super.insertString(fb, offset, keep(text, fb.getDocument().getLength()), attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				super.replace(fb, offset, length, keep(text, fb.getDocument().getLength() - length), attrs);
			}
		});
	}

	/** The allowed characters of the text, as many as still fit. */
	private static String keep(String text, int lengthNow) {
		if (text == null) {
			return null;
		}
		StringBuilder kept = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (lengthNow + kept.length() >= MAX_LENGTH) {
				break;
			}
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-') {
				kept.append(c);
			}
		}
		return kept.toString();
	}
}
