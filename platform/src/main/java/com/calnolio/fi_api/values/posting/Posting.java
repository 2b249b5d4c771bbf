/*
 * Immutable booking request: a Posting names its master, journal folder, data level, adjustment
 * level and financial unit, carries an optional transaction currency, and holds a list of Row
 * objects. Each Row ties an account, an optional partner and a transaction type to a run of
 * monthly amounts starting at its first month, so its month span follows from the array length.
 * All required references are checked for null at construction, and equality and hashing compare
 * the full content of both types.
 */
package com.calnolio.fi_api.values.posting;

import java.time.YearMonth;
import java.util.Arrays;
import java.util.Objects;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.partner.PartnerItemRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.fi_api.values.query.FinancialValueHolderRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A posting to book: one business event, owned by its master (the element that books it, e.g. an
 * assistant), in a journal folder, on a data and adjustment level for a financial unit, with its
 * rows.
 */
public final class Posting implements Beamable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final MasterCapableRef master;
	@NotNull
	private final String name;
	@NotNull
	private final FolderRef journalFolder;
	@NotNull
	private final DataLevelRef dataLevel;
	@NotNull
	private final AdjustmentLevelRef adjustmentLevel;
	@NotNull
	private final FinancialValueHolderRef financialUnit;
	/** Null: the default transaction currency of the financial unit. */
	@Nullable
	private final TransactionCurrencyRef transactionCurrency;
	@NotNull
	private final IList<Row> rows;

	public Posting(@NotNull MasterCapableRef master, @NotNull String name, @NotNull FolderRef journalFolder, @NotNull DataLevelRef dataLevel,
			@NotNull AdjustmentLevelRef adjustmentLevel, @NotNull FinancialValueHolderRef financialUnit,
			@Nullable TransactionCurrencyRef transactionCurrency, @NotNull IList<Row> rows) {
		this.master = Objects.requireNonNull(master, "master");
		this.name = Objects.requireNonNull(name, "name");
		this.journalFolder = Objects.requireNonNull(journalFolder, "journalFolder");
		this.dataLevel = Objects.requireNonNull(dataLevel, "dataLevel");
		this.adjustmentLevel = Objects.requireNonNull(adjustmentLevel, "adjustmentLevel");
		this.financialUnit = Objects.requireNonNull(financialUnit, "financialUnit");
		// Left without a null check: a null currency is a valid value, and equals treats it as
		// equal to another null.
		this.transactionCurrency = transactionCurrency;
		// The rows list may be empty; only a non-null list is required here.
		this.rows = Objects.requireNonNull(rows, "rows");
	}

	@NotNull
	public MasterCapableRef getMaster() {
		return master;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public FolderRef getJournalFolder() {
		return journalFolder;
	}

	@NotNull
	public DataLevelRef getDataLevel() {
		return dataLevel;
	}

	@NotNull
	public AdjustmentLevelRef getAdjustmentLevel() {
		return adjustmentLevel;
	}

	@NotNull
	public FinancialValueHolderRef getFinancialUnit() {
		return financialUnit;
	}

	@Nullable
	public TransactionCurrencyRef getTransactionCurrency() {
		return transactionCurrency;
	}

	@NotNull
	public IList<Row> getRows() {
		return rows;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Posting other && master.equals(other.master) && name.equals(other.name)
				&& journalFolder.equals(other.journalFolder) && dataLevel.equals(other.dataLevel)
				&& adjustmentLevel.equals(other.adjustmentLevel) && financialUnit.equals(other.financialUnit)
				&& Objects.equals(transactionCurrency, other.transactionCurrency) && rows.equals(other.rows);
	}

	@Override
	public int hashCode() {
		// Objects.hash tolerates the nullable currency, and the hash uses the same fields as
		// equals.
		return Objects.hash(master, name, journalFolder, dataLevel, adjustmentLevel, financialUnit, transactionCurrency, rows);
	}

	@Override
	public String toString() {
		// Prints only the row count, not the rows, and leaves out the journal folder and currency.
		return "Posting[" + name + " by " + master + ", " + financialUnit + ", " + dataLevel + ", " + adjustmentLevel + ", "
				+ rows.size() + " rows]";
	}

	/**
	 * One booking row: the values of an account (with partner and transaction type) for the months
	 * from the first month on, one value per month, as fixed-point numbers in the account's stored
	 * decimals.
	 */
	public static final class Row implements Beamable {

		private static final long serialVersionUID = 1L;

		@NotNull
		private final AccountRef account;
		/** Null: no partner. */
		@Nullable
		private final PartnerItemRef partner;
		@NotNull
		private final TransactionTypeRef transactionType;
		@NotNull
		private final YearMonth firstMonth;
		@NotNull
		private final long[] values;

		public Row(@NotNull AccountRef account, @Nullable PartnerItemRef partner, @NotNull TransactionTypeRef transactionType,
				@NotNull YearMonth firstMonth, @NotNull long[] values) {
			// Checked before anything else: an empty array would make getLastMonth land one month
			// before the first month, and a null array throws a NullPointerException here rather
			// than a named one.
			if (values.length == 0) {
				throw new IllegalArgumentException("a row needs at least one value");
			}
			this.account = Objects.requireNonNull(account, "account");
			this.partner = partner;
			this.transactionType = Objects.requireNonNull(transactionType, "transactionType");
			this.firstMonth = Objects.requireNonNull(firstMonth, "firstMonth");
			// Cloned on the way in and again in getValues, so no caller ever shares the stored
			// array and a row's values cannot change after construction.
			this.values = values.clone();
		}

		@NotNull
		public AccountRef getAccount() {
			return account;
		}

		@Nullable
		public PartnerItemRef getPartner() {
			return partner;
		}

		@NotNull
		public TransactionTypeRef getTransactionType() {
			return transactionType;
		}

		@NotNull
		public YearMonth getFirstMonth() {
			return firstMonth;
		}

		@NotNull
		public YearMonth getLastMonth() {
			// The span is inclusive: three values starting in November cover November, December
			// and January of the next year, so the last month is the first plus two.
			return firstMonth.plusMonths(values.length - 1);
		}

		@NotNull
		public long[] getValues() {
			return values.clone();
		}

		@Override
		public boolean equals(Object o) {
			// The partner may be null on both sides; Objects.equals treats two nulls as equal.
			return o instanceof Row other && account.equals(other.account) && Objects.equals(partner, other.partner)
					&& transactionType.equals(other.transactionType) && firstMonth.equals(other.firstMonth)
					&& Arrays.equals(values, other.values);
		}

		@Override
		public int hashCode() {
			// Combines the field hash with a content hash of the array, matching the Arrays.equals
			// check in equals; hashing the array object itself would break that match.
			return Objects.hash(account, partner, transactionType, firstMonth) * 31 + Arrays.hashCode(values);
		}

		@Override
		public String toString() {
			return "Row[" + account + ", " + partner + ", " + transactionType + ", " + firstMonth + ": " + Arrays.toString(values) + "]";
		}
	}
}
