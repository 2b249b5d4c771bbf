/*
 * Immutable description of one value query: it selects a category or a ledger, a financial value
 * holder, a partner and a transaction type, each paired with its split-up mode, and fixes the data
 * level, adjustment level, reporting and transaction currency and an inclusive month range. The
 * constructor enforces this shape before storing anything, and QueryApi.execute takes an instance
 * and answers with a QueryResult. Equality and hashing cover all fifteen fields.
 */
package com.calnolio.fi_api.values.query;

import java.time.YearMonth;
import java.util.Objects;

import com.calnolio.base.scotty.Beamable;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.currency.ReportingCurrencyRef;
import com.calnolio.fi_api.currency.TransactionCurrencyRef;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A question for values: of a category (or of every account of a ledger), a financial value
 * holder, a partner and a transaction type, each split up as asked, on a data and adjustment level
 * in a currency over the months from first to last (inclusive). The answer has one value per
 * combination of the split-up elements.
 */
public final class Query implements Beamable {

	private static final long serialVersionUID = 1L;

	/** The category asked for; null when the ledger is asked for. */
	@Nullable
	private final CategoryRef category;
	@NotNull
	private final CategorySplitup categorySplitup;
	/** The ledger whose accounts are asked for; null when a category is asked for. */
	@Nullable
	private final LedgerRef ledger;
	@NotNull
	private final FinancialValueHolderRef financialValueHolder;
	@NotNull
	private final FinancialValueHolderSplitup financialValueHolderSplitup;
	/**
	 * Unlike the partner of a posting row, this partner is required.
	 */
	@NotNull
	private final PartnerRef partner;
	@NotNull
	private final PartnerSplitup partnerSplitup;
	@NotNull
	private final TransactionTypeRef transactionType;
	@NotNull
	private final TransactionTypeSplitup transactionTypeSplitup;
	@NotNull
	private final DataLevelRef dataLevel;
	@NotNull
	private final AdjustmentLevelRef adjustmentLevel;
	@NotNull
	private final ReportingCurrencyRef reportingCurrency;
	@NotNull
	private final TransactionCurrencyRef transactionCurrency;
	@NotNull
	private final YearMonth firstMonth;
	@NotNull
	private final YearMonth lastMonth;

	/** Exactly one of category and ledger is given; the first month is not after the last. */
	public Query(@Nullable CategoryRef category, @NotNull CategorySplitup categorySplitup, @Nullable LedgerRef ledger,
			@NotNull FinancialValueHolderRef financialValueHolder, @NotNull FinancialValueHolderSplitup financialValueHolderSplitup,
			@NotNull PartnerRef partner, @NotNull PartnerSplitup partnerSplitup,
			@NotNull TransactionTypeRef transactionType, @NotNull TransactionTypeSplitup transactionTypeSplitup,
			@NotNull DataLevelRef dataLevel, @NotNull AdjustmentLevelRef adjustmentLevel,
			@NotNull ReportingCurrencyRef reportingCurrency, @NotNull TransactionCurrencyRef transactionCurrency,
			@NotNull YearMonth firstMonth, @NotNull YearMonth lastMonth) {
		// Both shape checks run before the null checks below, so a bad shape is reported first.
		// The comparison is true both when neither target is given and when both are: category set
		// with ledger null gives false == true, which passes; both null gives true == true, which
		// throws.
		if ((category == null) == (ledger == null)) {
			throw new IllegalArgumentException("give either a category or a ledger");
		}
		// Equal months pass, giving a one-month range. The months get no requireNonNull, so a null
		// first month fails right here and a null last month fails inside isAfter, both with a
		// NullPointerException.
		if (firstMonth.isAfter(lastMonth)) {
			throw new IllegalArgumentException("first month " + firstMonth + " after last month " + lastMonth);
		}
		this.category = category;
		// The category split-up is required even for a ledger query, where toString leaves it out.
		this.categorySplitup = Objects.requireNonNull(categorySplitup, "categorySplitup");
		this.ledger = ledger;
		this.financialValueHolder = Objects.requireNonNull(financialValueHolder, "financialValueHolder");
		this.financialValueHolderSplitup = Objects.requireNonNull(financialValueHolderSplitup, "financialValueHolderSplitup");
		this.partner = Objects.requireNonNull(partner, "partner");
		this.partnerSplitup = Objects.requireNonNull(partnerSplitup, "partnerSplitup");
		this.transactionType = Objects.requireNonNull(transactionType, "transactionType");
		this.transactionTypeSplitup = Objects.requireNonNull(transactionTypeSplitup, "transactionTypeSplitup");
		this.dataLevel = Objects.requireNonNull(dataLevel, "dataLevel");
		this.adjustmentLevel = Objects.requireNonNull(adjustmentLevel, "adjustmentLevel");
		this.reportingCurrency = Objects.requireNonNull(reportingCurrency, "reportingCurrency");
		this.transactionCurrency = Objects.requireNonNull(transactionCurrency, "transactionCurrency");
		this.firstMonth = firstMonth;
		this.lastMonth = lastMonth;
	}

	/**
	 * Null exactly when getLedger is not, as the constructor guarantees.
	 */
	@Nullable
	public CategoryRef getCategory() {
		return category;
	}

	@NotNull
	public CategorySplitup getCategorySplitup() {
		return categorySplitup;
	}

	@Nullable
	public LedgerRef getLedger() {
		return ledger;
	}

	@NotNull
	public FinancialValueHolderRef getFinancialValueHolder() {
		return financialValueHolder;
	}

	@NotNull
	public FinancialValueHolderSplitup getFinancialValueHolderSplitup() {
		return financialValueHolderSplitup;
	}

	@NotNull
	public PartnerRef getPartner() {
		return partner;
	}

	@NotNull
	public PartnerSplitup getPartnerSplitup() {
		return partnerSplitup;
	}

	@NotNull
	public TransactionTypeRef getTransactionType() {
		return transactionType;
	}

	@NotNull
	public TransactionTypeSplitup getTransactionTypeSplitup() {
		return transactionTypeSplitup;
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
	public ReportingCurrencyRef getReportingCurrency() {
		return reportingCurrency;
	}

	@NotNull
	public TransactionCurrencyRef getTransactionCurrency() {
		return transactionCurrency;
	}

	/**
	 * Never after getLastMonth; both ends belong to the range.
	 */
	@NotNull
	public YearMonth getFirstMonth() {
		return firstMonth;
	}

	@NotNull
	public YearMonth getLastMonth() {
		return lastMonth;
	}

	@Override
	public boolean equals(Object o) {
		// Enums are compared by identity, refs by equals, and the two nullable targets with
		// Objects.equals, so a null on both sides matches.
		return o instanceof Query other && Objects.equals(category, other.category) && categorySplitup == other.categorySplitup
				&& Objects.equals(ledger, other.ledger) && financialValueHolder.equals(other.financialValueHolder)
				&& financialValueHolderSplitup == other.financialValueHolderSplitup && partner.equals(other.partner)
				&& partnerSplitup == other.partnerSplitup && transactionType.equals(other.transactionType)
				&& transactionTypeSplitup == other.transactionTypeSplitup && dataLevel.equals(other.dataLevel)
				&& adjustmentLevel.equals(other.adjustmentLevel) && reportingCurrency.equals(other.reportingCurrency)
				&& transactionCurrency.equals(other.transactionCurrency) && firstMonth.equals(other.firstMonth)
				&& lastMonth.equals(other.lastMonth);
	}

	@Override
	public int hashCode() {
		// Objects.hash takes the same fields as equals and tolerates whichever of category and
		// ledger is null.
		return Objects.hash(category, categorySplitup, ledger, financialValueHolder, financialValueHolderSplitup, partner, partnerSplitup,
				transactionType, transactionTypeSplitup, dataLevel, adjustmentLevel, reportingCurrency, transactionCurrency, firstMonth,
				lastMonth);
	}

	@Override
	public String toString() {
		// Prints the category with its split-up when one is set, otherwise the ledger alone; the
		// range appears as first..last.
		return "Query[" + (category != null ? category + " " + categorySplitup : ledger) + ", " + financialValueHolder + " "
				+ financialValueHolderSplitup + ", " + partner + " " + partnerSplitup + ", " + transactionType + " "
				+ transactionTypeSplitup + ", " + dataLevel + ", " + adjustmentLevel + ", " + reportingCurrency + ", "
				+ transactionCurrency + ", " + firstMonth + ".." + lastMonth + "]";
	}
}
