package com.calnolio.lisa.widgets.field;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.jetbrains.annotations.NotNull;

/**
 * A text field that takes only the characters its filter accepts; others typed or pasted are dropped.
 */
public class RestrictedStringField extends StringField {

	/** Decides which characters the field takes. */
	@FunctionalInterface
	public interface CharacterFilter {
		boolean accept(char c);
	}

	public RestrictedStringField(@NotNull CharacterFilter filter) {
		((AbstractDocument) getDocument()).setDocumentFilter(new Filter(filter));
	}

	/** Keeps the accepted characters of a text. */
	@NotNull
	static String keep(@NotNull String text, @NotNull CharacterFilter filter) {
		StringBuilder kept = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (filter.accept(c)) {
				kept.append(c);
			}
		}
		return kept.toString();
	}

	/** Drops the characters the filter refuses from everything inserted. */
	static final class Filter extends DocumentFilter {

		private final CharacterFilter filter;

		Filter(@NotNull CharacterFilter filter) {
			this.filter = filter;
		}

		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
			super.insertString(fb, offset, text == null ? null : keep(text, filter), attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			super.replace(fb, offset, length, text == null ? null : keep(text, filter), attrs);
		}
	}
}
