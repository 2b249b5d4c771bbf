package ln.ui_data;

/**
 * Rounding of sizes and positions to whole numbers.
 */
public final class RoundingMethods {

	private RoundingMethods() {
	}

	/** The smallest whole number not below the value (e.g. 7.2 gives 8). */
	public static int roundUp(double value) {
		return (int) Math.ceil(value);
	}
}
