package ln.base_util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe equals and hashCode; arrays are compared by content.
 */
public final class Util {

	private Util() {
	}

	public static boolean equals(@Nullable Object a, @Nullable Object b) {
		return EqualsAndHashCodeUtil.equals(a, b);
	}

	public static boolean equals(long a, long b) {
		return a == b;
	}

	/** A null Long equals no primitive value. */
	public static boolean equals(long a, @Nullable Long b) {
		return b != null && a == b;
	}

	/** A number of any integral type, such as a generic model value, equals the primitive value it holds. */
	public static boolean equals(@Nullable Number a, long b) {
		if (a instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo(BigDecimal.valueOf(b)) == 0;
		}
		if (a instanceof BigInteger) {
			return a.equals(BigInteger.valueOf(b));
		}
		if (a instanceof Double || a instanceof Float) {
			double d = a.doubleValue();
			return !Double.isNaN(d) && !Double.isInfinite(d) && new BigDecimal(d).compareTo(BigDecimal.valueOf(b)) == 0;
		}
		return a != null && a.longValue() == b;
	}

	public static boolean equals(double a, double b) {
		return Double.compare(a, b) == 0;
	}

	public static int hashCode(@Nullable Object o) {
		return EqualsAndHashCodeUtil.hashCode(o);
	}

	public static int hashCode(@Nullable Object... values) {
		return Arrays.deepHashCode(values);
	}
}
