package com.calnolio.lisa.widgets.util;

import java.util.Locale;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Decides whether an item is found by the text the user typed: its display text starts with the typed text, case
 * ignored.
 */
public class DefaultSearchMatcher {

	/**
	 * @param item    the item, shown as its display text (data values) or string
	 * @param text    the typed text
	 * @param trimmed whether blanks around both texts are ignored
	 */
	public boolean matches(@NotNull Object item, String text, boolean trimmed) {
		if (text == null || text.isEmpty()) {
			return true;
		}
		String itemText = item instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) item) : item.toString();
		String typed = text;
		if (trimmed) {
			itemText = itemText.trim();
			typed = typed.trim();
		}
		return itemText.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT));
	}
}
