package ln.base_data.other;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a resource is shown to a user: the name it is shown by, its symbol and its row format.
 */
public final class Skin implements Serializable {

	private static final long serialVersionUID = 1L;

	private final NameData<?> name;
	private final Symbol symbol;
	private final RowFormat rowFormat;

	private Skin(NameData<?> name, Symbol symbol, RowFormat rowFormat) {
		this.name = Objects.requireNonNull(name);
		this.symbol = symbol;
		this.rowFormat = rowFormat;
	}

	/** A skin of the name alone (no symbol, no row format). */
	public static Skin valueOf(NameData<?> name) {
		return new Skin(name, Symbol.NIL, RowFormat.NIL);
	}

	public static Skin valueOf(@NotNull NameData<?> name, @Nullable Symbol symbol, @Nullable RowFormat rowFormat) {
		return new Skin(name, symbol == null ? Symbol.NIL : symbol, rowFormat == null ? RowFormat.NIL : rowFormat);
	}

	public NameData<?> getName() {
		return name;
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	@NotNull
	public RowFormat getRowFormat() {
		return rowFormat;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Skin && ((Skin) o).name.equals(name) && ((Skin) o).symbol.equals(symbol)
				&& ((Skin) o).rowFormat.equals(rowFormat);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, symbol, rowFormat);
	}

	@Override
	public String toString() {
		return "Skin[" + name + ", " + symbol + ", " + rowFormat + "]";
	}
}
