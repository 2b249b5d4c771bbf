/*
 * Immutable key built once in the constructor and read through package-private getters; equals and
 * hashCode cover the same three fields, so a partition can key a hash map or set.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The part of the values a saldo import speaks about: one account on one profit center with one
 * partner. Two partitions are equal when all three are.
 */
final class SuSaDocumentPartition {

	private final Account account;
	private final ProfitCenter profitCenter;
	@Nullable
	private final LegalEntityPartnerItem legalEntityPartner;

	SuSaDocumentPartition(@NotNull Account account, @NotNull ProfitCenter profitCenter, @Nullable LegalEntityPartnerItem legalEntityPartner) {
		// No field changes after construction, which keeps the hash code stable while the
		// partition sits in a hash collection.
		this.account = account;
		this.profitCenter = profitCenter;
		this.legalEntityPartner = legalEntityPartner;
	}

	@NotNull
	Account getAccount() {
		return account;
	}

	@NotNull
	ProfitCenter getProfitCenter() {
		return profitCenter;
	}

	@Nullable
	LegalEntityPartnerItem getLegalEntityPartner() {
		return legalEntityPartner;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SuSaDocumentPartition)) {
			return false;
		}
		SuSaDocumentPartition that = (SuSaDocumentPartition) o;
		// Account and profit center use their own equals; the partner goes through Objects.equals
		// because it may be null, so two partitions without a partner match when the other two
		// fields do.
		return account.equals(that.account) && profitCenter.equals(that.profitCenter)
				&& Objects.equals(legalEntityPartner, that.legalEntityPartner);
	}

	@Override
	public int hashCode() {
		// Same three fields as equals, so equal partitions hash alike.
		return Objects.hash(account, profitCenter, legalEntityPartner);
	}

	@Override
	public String toString() {
		return "SuSaDocumentPartition{" + account + ", " + profitCenter + ", " + legalEntityPartner + '}';
	}
}
