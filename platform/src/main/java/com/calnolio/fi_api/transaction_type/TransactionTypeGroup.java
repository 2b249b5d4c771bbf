/*
 * Immutable value describing one group of transaction types: its reference, name, owning category
 * reference, a read-only list of its types, and three transaction type references for the initial
 * consolidation, the end consolidation and the currency difference. Instances come only from the
 * static factory of, which passes its arguments unchanged to the private constructor. The group
 * points to its category only by reference, whereas a category object holds full group objects, so
 * the two are linked one way by object and the other way by reference.
 */
package com.calnolio.fi_api.transaction_type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A group of transaction types with its category and the transaction types the consolidation
 * uses for the initial consolidation, the results and the currency differences.
 */
public final class TransactionTypeGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final TransactionTypeGroupRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final TransactionTypeCategoryRef category;
	@NotNull
	private final List<TransactionType> transactionTypes;
	@NotNull
	private final TransactionTypeRef initialConsolidation;
	@NotNull
	private final TransactionTypeRef endConsolidation;
	@NotNull
	private final TransactionTypeRef currencyDifference;

	private TransactionTypeGroup(@NotNull TransactionTypeGroupRef ref, @NotNull String name, @NotNull TransactionTypeCategoryRef category,
			@NotNull Iterable<? extends TransactionType> transactionTypes, @NotNull TransactionTypeRef initialConsolidation,
			@NotNull TransactionTypeRef endConsolidation, @NotNull TransactionTypeRef currencyDifference) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.category = Objects.requireNonNull(category, "category");
		// The types are copied before the three role references are checked, so a null role
		// reference throws only after the whole iterable has been walked; a null iterable throws
		// here without the named message the other checks give.
		List<TransactionType> copy = new ArrayList<>();
		transactionTypes.forEach(copy::add);
		this.transactionTypes = Collections.unmodifiableList(copy);
		this.initialConsolidation = Objects.requireNonNull(initialConsolidation, "initialConsolidation");
		this.endConsolidation = Objects.requireNonNull(endConsolidation, "endConsolidation");
		this.currencyDifference = Objects.requireNonNull(currencyDifference, "currencyDifference");
	}

	@NotNull
	public static TransactionTypeGroup of(@NotNull TransactionTypeGroupRef ref, @NotNull String name,
			@NotNull TransactionTypeCategoryRef category, @NotNull Iterable<? extends TransactionType> transactionTypes,
			@NotNull TransactionTypeRef initialConsolidation, @NotNull TransactionTypeRef endConsolidation,
			@NotNull TransactionTypeRef currencyDifference) {
		return new TransactionTypeGroup(ref, name, category, transactionTypes, initialConsolidation, endConsolidation,
				currencyDifference);
	}

	@NotNull
	public TransactionTypeGroupRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public TransactionTypeCategoryRef category() {
		return category;
	}

	@NotNull
	public List<TransactionType> transactionTypes() {
		return transactionTypes;
	}

	@NotNull
	public TransactionTypeRef initialConsolidation() {
		return initialConsolidation;
	}

	@NotNull
	public TransactionTypeRef endConsolidation() {
		return endConsolidation;
	}

	@NotNull
	public TransactionTypeRef currencyDifference() {
		return currencyDifference;
	}

	@Override
	public boolean equals(Object o) {
		// Every field takes part in equality, with the type list compared element by element in
		// order.
		return o instanceof TransactionTypeGroup other && ref.equals(other.ref) && name.equals(other.name)
				&& category.equals(other.category) && transactionTypes.equals(other.transactionTypes)
				&& initialConsolidation.equals(other.initialConsolidation) && endConsolidation.equals(other.endConsolidation)
				&& currencyDifference.equals(other.currencyDifference);
	}

	@Override
	public int hashCode() {
		// Hashing on the reference alone stays consistent with equals, since equal groups always
		// share a reference; groups that differ only in other fields collide.
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return "TransactionTypeGroup[" + ref + ", " + name + "]";
	}
}
