package com.calnolio.lisa.util;

import java.util.Collection;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.time.financial.PostingPeriod;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Argument checks that throw IllegalArgumentException with the given message and otherwise
 * return the checked value.
 */
public final class ValidationUtil {

	private ValidationUtil() {
	}

	@Contract("null, _ -> fail")
	@NotNull
	public static <T> T requireNonNull(@Nullable T value, @NotNull String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}

	/** Rejects null and NIL. */
	@Contract("null, _ -> fail")
	@NotNull
	public static <T extends Data> T requireNonNil(@Nullable T value, @NotNull String message) {
		if (value == null || value.isNIL()) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}

	/** Rejects a null collection and one holding null or NIL. */
	@Contract("null, _ -> fail")
	@NotNull
	public static <C extends Collection<? extends Data>> C requireNonNil(@Nullable C values, @NotNull String message) {
		requireNonNull(values, message);
		for (Data d : values) {
			requireNonNil(d, message);
		}
		return values;
	}

	/** Rejects a null map and one holding a null or NIL key or value. */
	@Contract("null, _ -> fail")
	@NotNull
	public static <M extends Map<? extends Data, ? extends Data>> M requireNonNil(@Nullable M values, @NotNull String message) {
		requireNonNull(values, message);
		requireNonNil(values.keySet(), message);
		requireNonNil(values.values(), message);
		return values;
	}

	@Contract("null, _ -> fail")
	@NotNull
	public static <C extends Collection<?>> C requireNonEmpty(@Nullable C values, @NotNull String message) {
		if (values == null || values.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
		return values;
	}

	/** Rejects a null or empty collection and one holding null. */
	@Contract("null, _ -> fail")
	@NotNull
	public static <C extends Collection<?>> C requireNonNullAndNotEmpty(@Nullable C values, @NotNull String message) {
		requireNonEmpty(values, message);
		return requireNonNullAndNoNullElements(values, message);
	}

	/** Rejects a null collection and one holding null. */
	@Contract("null, _ -> fail")
	@NotNull
	public static <C extends Collection<?>> C requireNonNullAndNoNullElements(@Nullable C values, @NotNull String message) {
		requireNonNull(values, message);
		for (Object o : values) {
			requireNonNull(o, message);
		}
		return values;
	}

	/** Rejects a null or empty collection and one holding null or NIL. */
	@Contract("null, _ -> fail")
	@NotNull
	public static <C extends Collection<? extends Data>> C requireNonNilAndNotEmpty(@Nullable C values, @NotNull String message) {
		requireNonEmpty(values, message);
		return requireNonNil(values, message);
	}

	/** Rejects from after to. */
	public static void requirePostingPeriodBeforeOrEqual(@NotNull PostingPeriod from, @NotNull PostingPeriod to, @NotNull String message) {
		if (from.compareTo(to) > 0) {
			throw new IllegalArgumentException(message);
		}
	}
}
