package com.calnolio.fi_api.category;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element of a category (chart of accounts) as seen through the category API: its ref, name
 * and the kind of values it holds.
 */
public abstract class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of values of a category element.
	 */
	public enum DataType {
		NONE, CURRENCY_AMOUNT, DECIMAL_NUMBER, PERCENTAGE
	}

	/**
	 * The debit/credit side of a category element.
	 */
	public enum DebitCreditType {
		NONE, DEBIT, CREDIT
	}

	@NotNull
	private final CategoryRef ref;
	@NotNull
	private final String name;
	@Nullable
	private final DataType dataType;
	@Nullable
	private final DebitCreditType debitCreditType;

	protected Category(@NotNull CategoryRef ref, @NotNull String name, @Nullable DataType dataType,
			@Nullable DebitCreditType debitCreditType) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.dataType = dataType;
		this.debitCreditType = debitCreditType;
	}

	@NotNull
	public CategoryRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@Nullable
	public DataType dataType() {
		return dataType;
	}

	@Nullable
	public DebitCreditType debitCreditType() {
		return debitCreditType;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ref.equals(((Category) o).ref)
				&& name.equals(((Category) o).name) && dataType == ((Category) o).dataType
				&& debitCreditType == ((Category) o).debitCreditType;
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + ref + ", " + name + "]";
	}
}
