/*
 * Resource contract that supplies name data, which must never be null, together with a transaction
 * currency and a legal-entity partner item, each wrapped in an Optional that may be empty.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.api;

import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Optional;

import ln.base_data.text.NameData;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.NotNull;

public interface ConsolidationDimensionElementCreationInfoProvider extends Resource
{
	Optional<TransactionCurrency> getUnambiguousTransactionCurrency();

	Optional<LegalEntityPartnerItem> getUnambiguousPartner();

	@NotNull
	NameData getNameData();
}
