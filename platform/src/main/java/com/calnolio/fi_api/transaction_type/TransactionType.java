package com.calnolio.fi_api.transaction_type;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A transaction type as seen through the transaction type API.
 */
public final class TransactionType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of a transaction type.
	 */
	public enum Type {
		/** A transaction type values are booked with. */
		REGULAR,
		/** The default transaction type. */
		DEFAULT,
		/** The transaction type of currency conversion differences. */
		CURRENCY_CONVERSION,
		/** A query transaction type (computed from others). */
		QUERY
	}

	@NotNull
	private final TransactionTypeRef ref;
	@NotNull
	private final String name;
	private final boolean deltaType;
	@NotNull
	private final Type type;
	@Nullable
	private final TransactionTypeCategoryRef category;
	@Nullable
	private final TransactionTypeGroupRef group;

	private TransactionType(@NotNull TransactionTypeRef ref, @NotNull String name, boolean deltaType, @NotNull Type type,
			@Nullable TransactionTypeCategoryRef category, @Nullable TransactionTypeGroupRef group) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.deltaType = deltaType;
		this.type = Objects.requireNonNull(type, "type");
		this.category = category;
		this.group = group;
	}

	/**
	 * @param deltaType whether the type is a query type of changes (deltas)
	 * @param category  the category of the group; null for types not in a group
	 * @param group     the group; null for types not in a group
	 */
	@NotNull
	public static TransactionType of(@NotNull TransactionTypeRef ref, @NotNull String name, boolean deltaType, @NotNull Type type,
			@Nullable TransactionTypeCategoryRef category, @Nullable TransactionTypeGroupRef group) {
		return new TransactionType(ref, name, deltaType, type, category, group);
	}

	@NotNull
	public TransactionTypeRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	public boolean isDeltaType() {
		return deltaType;
	}

	@NotNull
	public Type type() {
		return type;
	}

	@Nullable
	public TransactionTypeCategoryRef category() {
		return category;
	}

	@Nullable
	public TransactionTypeGroupRef group() {
		return group;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TransactionType other && ref.equals(other.ref) && name.equals(other.name)
				&& deltaType == other.deltaType && type == other.type && Objects.equals(category, other.category)
				&& Objects.equals(group, other.group);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return "TransactionType[" + ref + ", " + name + ", " + type + "]";
	}
}
