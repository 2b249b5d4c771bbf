/*
 * Immutable value holding a category reference, its name and a fixed list of groups; the static
 * factory of is the only way to build one and passes its arguments straight to the private
 * constructor. Equality compares all three parts, while the hash uses only the reference.
 */
package com.calnolio.fi_api.transaction_type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A transaction type category with its groups.
 */
public final class TransactionTypeCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final TransactionTypeCategoryRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final List<TransactionTypeGroup> groups;

	private TransactionTypeCategory(@NotNull TransactionTypeCategoryRef ref, @NotNull String name,
			@NotNull Iterable<? extends TransactionTypeGroup> groups) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		// Copies the iterable into a new list and wraps it read-only, so later changes to the
		// caller's source do not reach this category and groups() cannot be modified; a null
		// iterable fails here with a NullPointerException.
		List<TransactionTypeGroup> copy = new ArrayList<>();
		groups.forEach(copy::add);
		this.groups = Collections.unmodifiableList(copy);
	}

	@NotNull
	public static TransactionTypeCategory of(@NotNull TransactionTypeCategoryRef ref, @NotNull String name,
			@NotNull Iterable<? extends TransactionTypeGroup> groups) {
		return new TransactionTypeCategory(ref, name, groups);
	}

	@NotNull
	public TransactionTypeCategoryRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public List<TransactionTypeGroup> groups() {
		return groups;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TransactionTypeCategory other && ref.equals(other.ref) && name.equals(other.name)
				&& groups.equals(other.groups);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return "TransactionTypeCategory[" + ref + ", " + name + "]";
	}
}
