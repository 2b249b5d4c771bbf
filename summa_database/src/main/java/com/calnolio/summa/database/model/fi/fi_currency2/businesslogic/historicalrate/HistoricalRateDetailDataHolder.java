/*
 * Mutable row of a historical rate translation: an account, a partner, a transaction type, a
 * profit center and a value. Every field may be null and can be replaced through its setter. There
 * are no equals or hashCode overrides, so rows compare by identity. Two rows with the same values
 * are therefore distinct in a set, such as the empty-detail set of HistoricalRateBEDataHolder.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import org.jetbrains.annotations.Nullable;

/**
 * One row of a historical rate translation with model objects: the account, the value, and the
 * transaction type, partner and profit center it is booked with.
 */
public class HistoricalRateDetailDataHolder {

	/**
	 * None of the fields is checked for null, either in the constructor or in the setters.
	 */
	private BookableAccount account;
	private LegalEntityPartnerItem legalEntityPartnerItem;
	private TransactionType transactionType;
	private ProfitCenter profitCenter;
	/**
	 * The amount as a FormattedNumber. IssuesUpdateHelper leaves it null when the request gives no
	 * value.
	 */
	private FormattedNumber value;

	/**
	 * Stores the arguments as given, without copying or validation.
	 */
	public HistoricalRateDetailDataHolder(@Nullable BookableAccount account, @Nullable LegalEntityPartnerItem legalEntityPartnerItem,
			@Nullable TransactionType transactionType, @Nullable ProfitCenter profitCenter, @Nullable FormattedNumber value) {
		this.account = account;
		this.legalEntityPartnerItem = legalEntityPartnerItem;
		this.transactionType = transactionType;
		this.profitCenter = profitCenter;
		this.value = value;
	}

	@Nullable
	public BookableAccount getAccount() {
		return account;
	}

	public void setAccount(@Nullable BookableAccount account) {
		this.account = account;
	}

	@Nullable
	public LegalEntityPartnerItem getLegalEntityPartnerItem() {
		return legalEntityPartnerItem;
	}

	public void setLegalEntityPartnerItem(@Nullable LegalEntityPartnerItem legalEntityPartnerItem) {
		this.legalEntityPartnerItem = legalEntityPartnerItem;
	}

	@Nullable
	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(@Nullable TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	@Nullable
	public ProfitCenter getProfitCenter() {
		return profitCenter;
	}

	public void setProfitCenter(@Nullable ProfitCenter profitCenter) {
		this.profitCenter = profitCenter;
	}

	@Nullable
	public FormattedNumber getValue() {
		return value;
	}

	public void setValue(@Nullable FormattedNumber value) {
		this.value = value;
	}
}
