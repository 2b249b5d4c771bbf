package ln.base_data.num;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for decimal numbers held as counts of their smallest unit.
 */
public final class DecimalUtil {

	private DecimalUtil() {
	}

	/** The number unscaledValue / 10^decimalPlaces, as a decimal with that many places (up to 5). */
	@NotNull
	public static DecimalData<?> valueOf(long unscaledValue, int decimalPlaces) {
		switch (decimalPlaces) {
			case 0:
				return Decimal0.valueOf(unscaledValue);
			case 2:
				return Decimal2.valueOf(unscaledValue);
			case 5:
				return Decimal5.valueOf(unscaledValue);
			default:
				return Decimal5.valueOf(BigDecimal.valueOf(unscaledValue, decimalPlaces));
		}
	}
}
