package com.calnolio.lisa.widgets.treetable;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a tree table that tells its row format and symbol.
 */
public interface FormatableNode {

	/** The row format, one of the format constants of the resources. */
	int getRowFormatID();

	@NotNull
	Symbol getSymbol();
}
