package com.calnolio.lisa.resources;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Something shown with a symbol, optionally as a hyperlink.
 */
public interface SymbolOwner {

	@NotNull
	Symbol getSymbol();

	/** The value shown next to the symbol; by default the text of toString. */
	@NotNull
	default Data toData() {
		return Text.safeValueOf(toString());
	}

	/** The reference followed when the value is shown as a link; null for none. */
	default String getHyperLinkReference() {
		return null;
	}

	default boolean isUseHyperLinkStyle() {
		return false;
	}
}
