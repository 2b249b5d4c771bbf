/*
 * Wraps a single non-null Symbol and delegates equality and hashing to it.
 */
package ln.base_data.other;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An image shown from a symbol.
 */
public final class Image {

	private final Symbol symbol;

	private Image(@NotNull Symbol symbol) {
		this.symbol = symbol;
	}

	@NotNull
	public static Image valueOf(@NotNull Symbol symbol) {
		// Null is rejected with a NullPointerException naming "symbol", so equals and hashCode
		// never meet a null field.
		return new Image(Objects.requireNonNull(symbol, "symbol"));
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Image && symbol.equals(((Image) o).symbol);
	}

	@Override
	public int hashCode() {
		return symbol.hashCode();
	}

	@Override
	public String toString() {
		return "Image[" + symbol + "]";
	}
}
