package com.calnolio.lisa.util.formula.cup;

import org.jetbrains.annotations.NotNull;

/**
 * Brings the text of a formula into its stored form: line breaks and runs of spaces outside of quoted texts and
 * names become one space, and the ends are trimmed.
 */
public final class FormulaFormatter {

	private FormulaFormatter() {
	}

	@NotNull
	public static String format(@NotNull String formula) {
		StringBuilder result = new StringBuilder(formula.length());
		char quote = 0;
		boolean pendingSpace = false;
		for (int i = 0; i < formula.length(); i++) {
			char c = formula.charAt(i);
			if (quote == 0 && Character.isWhitespace(c)) {
				pendingSpace = result.length() > 0;
				continue;
			}
			if (pendingSpace) {
				result.append(' ');
				pendingSpace = false;
			}
			if (quote == 0 && (c == '"' || c == '\'')) {
				quote = c;
			} else if (c == quote) {
				quote = 0;
			}
			result.append(c);
		}
		return result.toString();
	}
}
