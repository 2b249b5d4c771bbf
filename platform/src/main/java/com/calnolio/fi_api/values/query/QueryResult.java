/*
 * Immutable answer to a Query: a list of Value entries, each naming the category, financial value
 * holder, partner and transaction type of one combination together with a fixed-point amount and
 * its count of decimal digits. QueryResult only wraps the list and delegates equality, hashing and
 * text to it.
 */
package com.calnolio.fi_api.values.query;

import java.util.Objects;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to a {@link Query}: one value per combination of the split-up elements.
 */
public final class QueryResult implements Beamable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final IList<Value> values;

	public QueryResult(@NotNull IList<Value> values) {
		// Only a non-null list is required; an empty one is accepted.
		this.values = Objects.requireNonNull(values, "values");
	}

	@NotNull
	public IList<Value> getValues() {
		return values;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QueryResult other && values.equals(other.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		// Appends the list's own text straight after the class name, with no separator.
		return "QueryResult" + values;
	}

	/**
	 * The value of one combination, as a fixed-point number: amount 12345 with 2 decimal digits
	 * is 123.45.
	 */
	public static final class Value implements Beamable {

		private static final long serialVersionUID = 1L;

		@NotNull
		private final CategoryRef category;
		@NotNull
		private final FinancialValueHolderRef financialValueHolder;
		@NotNull
		private final PartnerRef partner;
		@NotNull
		private final TransactionTypeRef transactionType;
		private final long amount;
		/**
		 * Not range-checked: the scale is stored as given and read together with the amount, so
		 * -500 with 3 digits means -0.5.
		 */
		private final int decimalDigits;

		public Value(@NotNull CategoryRef category, @NotNull FinancialValueHolderRef financialValueHolder, @NotNull PartnerRef partner,
				@NotNull TransactionTypeRef transactionType, long amount, int decimalDigits) {
			this.category = Objects.requireNonNull(category, "category");
			this.financialValueHolder = Objects.requireNonNull(financialValueHolder, "financialValueHolder");
			this.partner = Objects.requireNonNull(partner, "partner");
			this.transactionType = Objects.requireNonNull(transactionType, "transactionType");
			this.amount = amount;
			this.decimalDigits = decimalDigits;
		}

		@NotNull
		public CategoryRef getCategory() {
			return category;
		}

		@NotNull
		public FinancialValueHolderRef getFinancialValueHolder() {
			return financialValueHolder;
		}

		@NotNull
		public PartnerRef getPartner() {
			return partner;
		}

		@NotNull
		public TransactionTypeRef getTransactionType() {
			return transactionType;
		}

		public long getAmount() {
			return amount;
		}

		public int getDecimalDigits() {
			return decimalDigits;
		}

		@Override
		public boolean equals(Object o) {
			// Amount and scale are compared separately, so 50 with 1 digit and 500 with 2 digits
			// are unequal even though both mean 5.0.
			return o instanceof Value other && category.equals(other.category) && financialValueHolder.equals(other.financialValueHolder)
					&& partner.equals(other.partner) && transactionType.equals(other.transactionType) && amount == other.amount
					&& decimalDigits == other.decimalDigits;
		}

		@Override
		public int hashCode() {
			// Objects.hash boxes the amount and the digit count and uses the same six fields as
			// equals.
			return Objects.hash(category, financialValueHolder, partner, transactionType, amount, decimalDigits);
		}

		@Override
		public String toString() {
			// Prints the amount over a power of ten, such as 7/10^1, rather than a formatted
			// decimal.
			return "Value[" + category + ", " + financialValueHolder + ", " + partner + ", " + transactionType + " = " + amount + "/10^"
					+ decimalDigits + "]";
		}
	}
}
