package calnolio.service.excel;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A formula as cell content of an Excel export (without the leading '=').
 */
public final class ExcelFormula implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String formula;

	private ExcelFormula(@NotNull String formula) {
		this.formula = formula.startsWith("=") ? formula.substring(1) : formula;
	}

	/**
	 * A formula in the default (English, A1) notation.
	 */
	@NotNull
	public static ExcelFormula createDefault(@NotNull String formula) {
		return new ExcelFormula(Objects.requireNonNull(formula));
	}

	@NotNull
	public String getFormula() {
		return formula;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExcelFormula other && formula.equals(other.formula);
	}

	@Override
	public int hashCode() {
		return formula.hashCode();
	}

	@Override
	public String toString() {
		return "=" + formula;
	}
}
