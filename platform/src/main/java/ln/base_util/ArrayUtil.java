package ln.base_util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Arrays grown, shrunk and searched as new copies; the given arrays are never changed.
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	/**
	 * A copy with the element at the end; null stands for an empty array, typed like the template.
	 */
	@NotNull
	public static <T> T[] addToArray(@Nullable T[] array, T element, @NotNull T[] template) {
		T[] base = array == null ? template : array;
		T[] result = Arrays.copyOf(base, base.length + 1);
		result[base.length] = element;
		return result;
	}

	/** A copy with the value at the end. */
	@NotNull
	public static long[] addToArray(@NotNull long[] array, long value) {
		long[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = value;
		return result;
	}

	@NotNull
	public static <T> T[] addToArray(@NotNull T[] array, T element) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	/**
	 * A copy without the first element equal to the given one; the array itself if there is none.
	 */
	@NotNull
	public static <T> T[] removeFromArray(@NotNull T[] array, T element) {
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], element)) {
				T[] result = Arrays.copyOf(array, array.length - 1);
				System.arraycopy(array, i + 1, result, i, array.length - i - 1);
				return result;
			}
		}
		return array;
	}

	/**
	 * A copy with the element put in at the index.
	 */
	@NotNull
	public static <T> T[] insertToArray(@NotNull T[] array, int index, T element) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		System.arraycopy(array, index, result, index + 1, array.length - index);
		result[index] = element;
		return result;
	}

	/**
	 * A copy with the elements put in at the index.
	 */
	@NotNull
	public static <T> T[] insertToArray(@NotNull T[] array, int index, @NotNull T[] elements) {
		T[] result = Arrays.copyOf(array, array.length + elements.length);
		System.arraycopy(array, index, result, index + elements.length, array.length - index);
		System.arraycopy(elements, 0, result, index, elements.length);
		return result;
	}

	/**
	 * The elements of both arrays one after the other, in an array of the first one's type.
	 */
	@NotNull
	public static <T> T[] concatArrays(@NotNull T[] first, @NotNull T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * The values of both arrays one after the other.
	 */
	@NotNull
	public static long[] mergeArrays(@NotNull long[] first, @NotNull long[] second) {
		long[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static boolean contains(@Nullable Object[] array, @Nullable Object element) {
		if (array != null) {
			for (Object o : array) {
				if (Objects.equals(o, element)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean contains(@Nullable int[] array, int value) {
		return array != null && Arrays.stream(array).anyMatch(v -> v == value);
	}

	public static boolean contains(@Nullable long[] array, long value) {
		return array != null && Arrays.stream(array).anyMatch(v -> v == value);
	}

	/**
	 * True if the array is null or holds only nulls.
	 */
	public static boolean isObjectArrayNull(@Nullable Object array) {
		if (array == null) {
			return true;
		}
		for (int i = 0; i < Array.getLength(array); i++) {
			if (Array.get(array, i) != null) {
				return false;
			}
		}
		return true;
	}

	@NotNull
	public static long[] convertToPrimitive(@NotNull Long[] values) {
		return Arrays.stream(values).mapToLong(Long::longValue).toArray();
	}

	@NotNull
	public static long[] convertToPrimitive(@NotNull Collection<Long> values) {
		return values.stream().mapToLong(Long::longValue).toArray();
	}
}
