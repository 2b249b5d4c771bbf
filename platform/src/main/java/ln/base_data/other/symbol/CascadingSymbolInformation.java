/*
 * Stacks several symbols under one icon id. In each direction its size is that of the largest
 * layer.
 */
package ln.base_data.other.symbol;

import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Several symbols drawn over each other, the first at the bottom.
 */
public final class CascadingSymbolInformation implements Symbol.SymbolInformation {

	private static final long serialVersionUID = 1L;

	private final int iconID;
	private final List<Symbol> symbols;

	public CascadingSymbolInformation(int iconID, @NotNull List<Symbol> symbols) {
		this.iconID = iconID;
		this.symbols = symbols;
	}

	@Override
	public int getIconID() {
		return iconID;
	}

	@NotNull
	public List<Symbol> getSymbolList() {
		return symbols;
	}

	@Override
	public int getWidth() {
		// Example: layers of 16x16 and 24x8 give width 24 and height 16. An empty list gives 0
		// both ways.
		return symbols.stream().mapToInt(Symbol::getWidth).max().orElse(0);
	}

	@Override
	public int getHeight() {
		return symbols.stream().mapToInt(Symbol::getHeight).max().orElse(0);
	}
}
