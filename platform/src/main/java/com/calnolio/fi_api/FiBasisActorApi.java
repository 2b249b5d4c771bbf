package com.calnolio.fi_api;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.api.LocalActorApiProxy;
import com.calnolio.base.string.Name;
import com.calnolio.document.locale.LanguageTag;
import com.calnolio.fi_api.accounting_unit.ReportingEntityApi;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementApi;
import com.calnolio.fi_api.category.CategoryApi;
import com.calnolio.fi_api.category.LockApi;
import com.calnolio.fi_api.category.UsageApi;
import com.calnolio.fi_api.common.NamedRefApi;
import com.calnolio.fi_api.currency.CurrencyApi;
import com.calnolio.fi_api.datalevel.DataLevelApi;
import com.calnolio.fi_api.ledger.LedgerApi;
import com.calnolio.fi_api.organization.OrganizationElementsApi;
import com.calnolio.fi_api.partner.PartnerApi;
import com.calnolio.fi_api.transaction_type.TransactionTypeApi;
import com.calnolio.fi_api.values.posting.PostingApi;
import com.calnolio.fi_api.values.query.QueryApi;

/**
 * The basic financial API of the server: one sub-API per dimension (data levels, adjustment levels, transaction
 * types, categories, currencies, partners, ledgers, organisation elements, reporting entities) plus posting and
 * querying values.
 */
@ActorApiId(vendorId = 779, classId = 5037)
public interface FiBasisActorApi extends ActorApi {

	ActorAddress ADDRESS = ActorAddress.of(4475);

	/** The API of the actor at the address (see {@link LocalActorApiProxy}). */
	static FiBasisActorApi of(ActorAddress address) {
		return LocalActorApiProxy.of(FiBasisActorApi.class, address);
	}

	/**
	 * The limit below which object IDs are reserved for the constants of the APIs (query constants, defaults);
	 * no element of a model has an object ID below it.
	 */
	static long reserved() {
		return 100L;
	}

	/** The avatar property with the user interface language of the caller. */
	static Avatar.Property<LanguageTag> languageProperty() {
		return Avatar.Property.of("fiBasis.language", LanguageTag.class);
	}

	/** The avatar property with the key of the model locale the caller works in. */
	static Avatar.Property<Name> modelLocaleProperty() {
		return Avatar.Property.of("fiBasis.modelLocale", Name.class);
	}

	DataLevelApi dataLevelApi();

	AdjustmentLevelElementApi adjustmentLevelElementApi();

	TransactionTypeApi transactionTypeApi();

	CategoryApi categoryApi();

	UsageApi usageApi();

	LockApi lockApi();

	CurrencyApi currencyApi();

	PartnerApi partnerApi();

	LedgerApi ledgerApi();

	PostingApi postingApi();

	QueryApi queryApi();

	NamedRefApi namedRefApi();

	OrganizationElementsApi organizationElementsApi();

	ReportingEntityApi reportingEntityApi();
}
