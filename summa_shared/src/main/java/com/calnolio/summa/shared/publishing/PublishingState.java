/*
 * Lifecycle states for publishing. Each state has a display label rendered by toString and a
 * Symbol; OPEN and DONE share the same empty symbol, so only the label tells them apart.
 */
package com.calnolio.summa.shared.publishing;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public enum PublishingState {
	OPEN(UIText.DE("Offen"), Symbol.EMPTY_16),
	PRODUCING(UIText.DE("In Arbeit"), Symbol.SMALL_FLASH_16),
	DONE(UIText.DE("Beendet"), Symbol.EMPTY_16),
	PASSED(UIText.DE("Freigegeben"), Symbol.OK_16);

	private final UIText label;
	private final Symbol symbol;

	PublishingState(@NotNull UIText text, Symbol symbol) {
		this.label = text;
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString((Data) label);
	}
}
