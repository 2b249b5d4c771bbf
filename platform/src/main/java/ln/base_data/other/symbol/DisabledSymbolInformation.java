package ln.base_data.other.symbol;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A symbol shown greyed out. getIconID gives the id of the symbol that is shown disabled.
 */
public final class DisabledSymbolInformation implements Symbol.SymbolInformation {

	private static final long serialVersionUID = 1L;

	private final Symbol original;

	public DisabledSymbolInformation(@NotNull Symbol original) {
		this.original = original;
	}

	@Override
	public int getIconID() {
		return original.getIconID();
	}

	@NotNull
	public Symbol getOriginalSymbol() {
		return original;
	}

	@Override
	public int getWidth() {
		return original.getWidth();
	}

	@Override
	public int getHeight() {
		return original.getHeight();
	}
}
