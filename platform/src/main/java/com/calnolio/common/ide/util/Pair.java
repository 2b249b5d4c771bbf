/*
 * Keeps two values, which may be null, in final fields and is built only through create. Equality
 * and hash compare both values with Objects.equals/hash, so two Pair.create(null, x) calls give
 * equal pairs that can act as the same map key.
 */
package com.calnolio.common.ide.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together, e.g. as a map key.
 */
public final class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> create(A first, B second) {
		return new Pair<>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair && Objects.equals(((Pair<?, ?>) o).first, first)
				&& Objects.equals(((Pair<?, ?>) o).second, second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
