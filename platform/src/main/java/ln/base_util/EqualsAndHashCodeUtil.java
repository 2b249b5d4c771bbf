/*
 * Compares and hashes objects so that arrays count by content, nested ones included.
 */
package ln.base_util;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe equals that compares arrays by content.
 */
public final class EqualsAndHashCodeUtil {

	private EqualsAndHashCodeUtil() {
	}

	public static boolean equals(@Nullable Object a, @Nullable Object b) {
		// Wrapping both in one-element arrays makes deepEquals compare arrays by content, so two
		// int[]{1, 2} are equal, and two nulls are equal.
		return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
	}

	public static int hashCode(@Nullable Object o) {
		return Arrays.deepHashCode(new Object[] {o});
	}
}
