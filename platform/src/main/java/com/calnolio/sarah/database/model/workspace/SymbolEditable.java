package com.calnolio.sarah.database.model.workspace;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace element whose symbol the user can choose.
 */
public interface SymbolEditable {

	@NotNull
	Symbol getSymbol();

	void setSymbol(@NotNull Symbol symbol);
}
