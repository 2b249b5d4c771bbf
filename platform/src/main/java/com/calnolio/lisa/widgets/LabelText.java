/*
 * Strips the "&_" mnemonic mark from label values for buttons and tooltips; apply also makes the
 * character after the first mark the button's mnemonic, and NIL or null gives empty text.
 */
package com.calnolio.lisa.widgets;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

/**
 * Turns a label value into button text. "&_" marks the mnemonic character that follows it.
 */
final class LabelText {

	private static final String MNEMONIC_MARK = "&_";

	private LabelText() {
	}

	static String plain(Data<?> data) {
		return data == null || data.isNIL() ? "" : data.toString().replace(MNEMONIC_MARK, "");
	}

	static void apply(AbstractButton button, Data<?> data) {
		String raw = data == null || data.isNIL() ? "" : data.toString();
		int mark = raw.indexOf(MNEMONIC_MARK);
		String text = raw.replace(MNEMONIC_MARK, "");
		button.setText(text);
		// Before the first mark nothing is removed, so its index points at the following character
		// in the stripped text; in "Save&_" the index 4 equals the length, so no mnemonic is set.
		if (mark >= 0 && mark < text.length()) {
			button.setMnemonic(KeyEvent.getExtendedKeyCodeForChar(text.charAt(mark)));
			button.setDisplayedMnemonicIndex(mark);
		}
	}

	static void applyToolTip(JComponent component, Data<?> toolTip) {
		String text = plain(toolTip);
		component.setToolTipText(text.isEmpty() ? null : text);
	}

	static Icon icon(Symbol symbol) {
		return ln.base_data.IconService.get().createIcon(symbol);
	}
}
