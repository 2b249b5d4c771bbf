/*
 * An unmodifiable pair of two values, either possibly null, that compares and hashes by both
 * values in order, so it works as a map key or set member.
 */
package ln.base_util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values kept together.
 */
public class Tuple<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A element1;
	private final B element2;

	public Tuple(A element1, B element2) {
		this.element1 = element1;
		this.element2 = element2;
	}

	public A getElement1() {
		return element1;
	}

	public B getElement2() {
		return element2;
	}

	@Override
	public boolean equals(Object o) {
		// Generic types are not checked, and an instance of a subclass can equal a plain Tuple.
		return o instanceof Tuple && Objects.equals(((Tuple<?, ?>) o).element1, element1)
				&& Objects.equals(((Tuple<?, ?>) o).element2, element2);
	}

	@Override
	public int hashCode() {
		// Agrees with equals, and null elements are allowed.
		return Objects.hash(element1, element2);
	}

	@Override
	public String toString() {
		return "(" + element1 + ", " + element2 + ")";
	}
}
