/*
 * Immutable value pairing a category path with a transaction-type path. The constructor rejects
 * null for both. Equality and hashing use both fields, so instances can serve as set members or
 * map keys.
 */
package com.calnolio.lisa.actor.master_data;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * A category and a transaction type a historical rate applies to.
 */
public final class CategoryAndTransactionTypeContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final URIPath category;
	@NotNull
	private final URIPath transactionType;

	public CategoryAndTransactionTypeContainer(@NotNull URIPath category, @NotNull URIPath transactionType) {
		// A null fails here, named after the parameter, rather than later in equals or hashCode.
		this.category = Objects.requireNonNull(category, "category");
		this.transactionType = Objects.requireNonNull(transactionType, "transactionType");
	}

	@NotNull
	public URIPath category() {
		return category;
	}

	@NotNull
	public URIPath transactionType() {
		return transactionType;
	}

	@Override
	public boolean equals(Object o) {
		// Two containers are equal only when both paths are equal.
		return o instanceof CategoryAndTransactionTypeContainer other && category.equals(other.category) && transactionType.equals(other.transactionType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(category, transactionType);
	}

	@Override
	public String toString() {
		return "CategoryAndTransactionTypeContainer[" + category() + ", " + transactionType() + "]";
	}
}
