/*
 * Answers a query by expanding the category or ledger, the financial value holder, the partner and
 * the transaction type into lists through their split-up handlers, then reading one value for each
 * combination in four nested loops. The time level, adjustment level, both currencies and the
 * month periods are resolved once before the loops and are shared by every key built inside them.
 * Each result value carries the refs of its combination. Where an element is the one the query
 * named, the query's own ref is reused. Each value comes with its decimal digits.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.fi_api.values.query.FinancialValueHolderRef;
import com.calnolio.fi_api.values.query.Query;
import com.calnolio.fi_api.values.query.QueryResult;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingValueHolderContainer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.currencies.CurrencyConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner.PartnerConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup.PartnerElementSplitUpHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup.ProfitCenterSplitUpHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup.TransactionTypeSplitupHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup.ValueHolderSplitUpHandler;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueElement;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers a {@link Query} from the model: the split-ups expand each dimension, and every
 * combination is read through the account value access of the model.
 */
public final class QueryExecutor {

	/** The transaction type oid that stands for all movements. */
	private static final long ALL_TRANSACTION_TYPES_OID = -9999L;
	/** The calendar year-to-date value. */
	private static final long CALENDAR_YEAR_TO_DATE_OID = 4001L;

	/**
	 * Only the static execute is offered, so no instance is ever made.
	 */
	private QueryExecutor() {
	}

	/** Runs in a read access. Undefined values are answered as 0. */
	@NotNull
	public static QueryResult execute(@NotNull Query query) throws IdentifiableNotFoundException, ExcelException {
		final IdentifiableManager identifiableManager = IdentifiableManager.current();
		// The time level resolved here supplies the object ID of every key and, with the actual
		// time level, decides the periods below.
		final TimeLevel timeLevel = identifiableManager.getIdentifiable(query.getDataLevel().oid);
		final long valuationLevelOid = query.getAdjustmentLevel().oid;
		// checks that the level exists before any value is read
		identifiableManager.getIdentifiable(valuationLevelOid);
		// Both currencies are turned into oids once, because every key of every combination uses
		// the same pair.
		final long transactionCurrencyOid = CurrencyConverter.toOid(query.getTransactionCurrency());
		final long displayCurrencyOid = CurrencyConverter.toOid(query.getReportingCurrency());
		// The range runs from the first to the last month of the query, both converted through
		// toMonth.
		final MonthRange months = new MonthRange(toMonth(query.getFirstMonth()), toMonth(query.getLastMonth()));
		// The periods depend only on the time level and the months, not on any dimension, so they
		// are computed once for all combinations.
		final Period[] parts = AccountValueAccessBridge.calculateActualAndPlanningPart(timeLevel,
				SummaRoot.current().getTimeLevelModel().getActualTimeLevel(), months);

		// A category takes precedence: the ledger is only used when the query has no category.
		final ObjectIterable<? extends ValueHolder> valueHolders = query.getCategory() != null
				? ValueHolderSplitUpHandler.resolveSplitUp(query.getCategorySplitup(), query.getCategory())
				: ValueHolderSplitUpHandler.resolveLedger(query.getLedger());
		final ObjectIterable<? extends FinancialValueHolder> financialValueHolders = ProfitCenterSplitUpHandler
				.resolveSplitUp(query.getFinancialValueHolderSplitup(), query.getFinancialValueHolder());
		final ObjectIterable<? extends LegalEntityPartnerElement> partners = PartnerElementSplitUpHandler
				.resolveSplitUp(query.getPartnerSplitup(), query.getPartner());
		final ObjectIterable<Long> transactionTypeOids = TransactionTypeSplitupHandler
				.resolveSplitUp(query.getTransactionTypeSplitup(), query.getTransactionType());

		// One value is added per combination, so the result size is the product of the four list
		// sizes. For example, 3 value holders, 2 financial value holders, 1 partner and 4
		// transaction types give 24 values. Any empty list gives an empty result.
		final List<QueryResult.Value> values = new ArrayList<>();
		for (ValueHolder valueHolder : valueHolders) {
			final ExcelReportingValueHolderContainer holder = new ExcelReportingValueHolderContainer(valueHolder);
			// The value holder that is the queried category keeps the query's ref, whatever kind
			// it is. Every other holder from the split-up is reported as an account ref of its own
			// oid.
			final CategoryRef categoryRef = query.getCategory() != null && query.getCategory().oid == valueHolder.getObjectID()
					? query.getCategory()
					: AccountRef.of(valueHolder.getObjectID());
			for (FinancialValueHolder financialValueHolder : financialValueHolders) {
				for (LegalEntityPartnerElement partner : partners) {
					// The partner matching the query's partner reuses the query's ref. Others are
					// converted from their object ID through the identifiable manager.
					final PartnerRef partnerRef = PartnerConverter.toOid(query.getPartner()) == partner.getObjectID()
							? query.getPartner()
							: PartnerConverter.toPartnerRef(identifiableManager, partner.getObjectID());
					for (long transactionTypeOid : transactionTypeOids) {
						// The all-movements oid has no transaction type object, so null is passed
						// on to the container instead of looking up that oid.
						final TransactionType transactionType = transactionTypeOid == ALL_TRANSACTION_TYPES_OID ? null
								: identifiableManager.getIdentifiable(transactionTypeOid);
						final TransactionTypeRef transactionTypeRef = TransactionTypeConverter.toTransactionTypeRef(transactionTypeOid);
						// The transaction type oids in the key come from the container for the
						// chosen type, or for null when all movements are asked for.
						final AccountValueKey key = AccountValueKey.create(new AccountValueKey.ParameterHolder()
								.setValueHolderOID(valueHolder.getObjectID())
								.setConsolidatableOID(financialValueHolder.getObjectID())
								.setTimeLevelOID(timeLevel.getObjectID())
								.setValuationLevelOID(valuationLevelOid)
								.setTransactionCurrencyOID(transactionCurrencyOid)
								.setDisplayCurrencyOID(displayCurrencyOid)
								.setTransactionTypeOIDs(holder.getTransactionTypes(transactionType))
								.setYearToDateOID(CALENDAR_YEAR_TO_DATE_OID)
								.setLegalEntityPartnerValueProviderOID(partner.getObjectID()));
						// parts is null when the months lie after the data level's range: nothing is booked there
						final ValueElement element = parts == null ? ValueElement.UNDEFINED
								: AccountValueAccessBridge.processValue(key, parts, holder.calculateGetType(transactionType, null),
										new AccountValueKey.ParameterHolder());
						// Undefined elements become a value of 0 with 0 decimal digits, so callers
						// never see an undefined marker in the result.
						values.add(new QueryResult.Value(categoryRef, FinancialValueHolderRef.of(financialValueHolder.getObjectID()),
								partnerRef, transactionTypeRef, element.isUndefined() ? 0L : element.getValue(),
								element.isUndefined() ? 0 : element.getDecimalDigits()));
					}
				}
			}
		}
		// The collected values are wrapped in the order the loops produced them: value holder
		// outermost, transaction type innermost.
		return new QueryResult(IList.ofAll(values));
	}

	/**
	 * Maps a YearMonth to the model's month with the same year and a month number from 1 to 12.
	 */
	@NotNull
	private static Month toMonth(@NotNull YearMonth month) {
		return Month.create(month.getYear(), month.getMonthValue());
	}
}
