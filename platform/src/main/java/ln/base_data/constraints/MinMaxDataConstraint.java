/*
 * Checks that an ordered value lies between two optional bounds, each open or closed. isValid
 * compares the value with each bound that is present through compareTo, and equals, hashCode and
 * toString cover all four fields.
 */
package ln.base_data.constraints;

import ln.base_data.NaturalOrderedData;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Limits an ordered value to a range; each bound may be included or excluded, and a missing
 * (null or NIL) bound does not limit.
 */
public final class MinMaxDataConstraint<T extends NaturalOrderedData<T>> implements DataConstraint<T> {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final T min;
	private final boolean minIncluded;
	@Nullable
	private final T max;
	private final boolean maxIncluded;

	public MinMaxDataConstraint(@Nullable T min, boolean minIncluded, @Nullable T max, boolean maxIncluded) {
		this.min = min;
		this.minIncluded = minIncluded;
		this.max = max;
		this.maxIncluded = maxIncluded;
	}

	@Nullable
	public T getMin() {
		return min;
	}

	public boolean isMinIncluded() {
		return minIncluded;
	}

	@Nullable
	public T getMax() {
		return max;
	}

	public boolean isMaxIncluded() {
		return maxIncluded;
	}

	@Override
	public boolean isValid(@NotNull T value) {
		// A NIL value passes whatever the bounds are.
		if (value.isNIL()) {
			return true;
		}
		// A null or NIL bound is skipped, so a constraint with no lower bound limits only from
		// above.
		if (min != null && !min.isNIL()) {
			int c = value.compareTo(min);
			// Example with min 1 excluded: value 1 gives c == 0 and fails, while value 2 gives c >
			// 0 and passes.
			if (c < 0 || (c == 0 && !minIncluded)) {
				return false;
			}
		}
		if (max != null && !max.isNIL()) {
			int c = value.compareTo(max);
			if (c > 0 || (c == 0 && !maxIncluded)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MinMaxDataConstraint)) {
			return false;
		}
		MinMaxDataConstraint<?> other = (MinMaxDataConstraint<?>) obj;
		return Objects.equals(min, other.min) && minIncluded == other.minIncluded && Objects.equals(max, other.max)
				&& maxIncluded == other.maxIncluded;
	}

	@Override
	public int hashCode() {
		return Objects.hash(min, minIncluded, max, maxIncluded);
	}

	@Override
	public String toString() {
		// A range from 1 excluded to 10 included prints as (1, 10]; a null bound prints as null.
		return (minIncluded ? "[" : "(") + min + ", " + max + (maxIncluded ? "]" : ")");
	}
}
