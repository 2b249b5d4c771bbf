/*
 * Exposes a currency conversion as a REST resource: reading fills name, parent, level, icon, row
 * format, both currencies and a table of rates, updating changes parent and naming, and deleting
 * removes the conversion. Domain IDs and the resource path come from the conversion manager held
 * by SummaRoot. The nested helper walks the time levels from the time level model and, for each,
 * its usable months, turning each month into one row of closing and average rates, plus
 * year-to-date data and the default conversion type for actual time levels only.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.CurrencyRestUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.RQLCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message._CurrencyConversionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message._CurrencyConversionRQLCapable.Read.RateTable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message._CurrencyConversionRQLCapable.Read.RateTable.ExchangeRates;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Float64;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_util.Castable;
import ln.base_util.IteratorUtil;
import ln.base_util.IteratorUtil.UnwrapIterator;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface CurrencyConversionRQLCapable extends RQLCurrency, Castable<CurrencyConversion>, DomainIdentifiable {

	/**
	 * All three domain ID operations delegate to the conversion manager held by SummaRoot, passing
	 * the casted conversion.
	 */
	public default int createDomainID() {
		return SummaRoot.current().getCurrencyConversionsRestManager().createDomainID(getCastedInstance());
	}

	public default void removeDomainID() {
		SummaRoot.current().getCurrencyConversionsRestManager().removeDomainID(getCastedInstance());
	}

	public default void registerDomainID() {
		SummaRoot.current().getCurrencyConversionsRestManager().registerDomainID(getCastedInstance());
	}

	/**
	 * The path segment is the conversion's domain ID encoded by the resource manager, which is
	 * also this resource's parent.
	 */
	public default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
	}

	public default Resource getParentResource() {
		return SummaRoot.current().getCurrencyConversionsRestManager();
	}

	// default implementation. Can, however, be overridden
	@Read
	public default void read(_CurrencyConversionRQLCapable.Read read) throws ResourceException {
		final CurrencyConversion conversion = getCastedInstance();

		read.setName(SkinUtil.getUserDefinedName(conversion));
		final NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(conversion);
		read.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		read.setNameAndAttributes(nameAndAttributes);

		// The parent is the folder holding the conversion, or the currency facade when none does.
		read.setParent(CurrencyRestUtil.getParent(conversion));
		// Level is computed by walking parents, so a conversion outside any folder reads as level
		// 0.
		read.setLevel(CurrencyRestUtil.calculateLevel(conversion));

		read.setIcon(RQLUtil.getSymbol(conversion));

		read.setRowFormat(RQLUtil.getRowFormat(conversion.getRowFormatID()));

		read.setTransactionCurrency(conversion.getTransactionCurrency());
		read.setDisplayCurrency(conversion.getDisplayCurrency());

		// The iterator turns each time level into a rate table only as it is advanced, so rate
		// values are looked up during iteration.
		read.setRateTableIterator(new CurrencyDataStructureHelper(conversion, read).getIterator());

		read.fillRowData();
	}

	@Update
	public default void update(_CurrencyConversionRQLCapable.Update update) throws ResourceException {
		final CurrencyConversion conversion = getCastedInstance();

		// The current parent is passed as the fallback value; a parent that is not a Folder fails
		// the cast.
		conversion.setParent((Folder) update.getParent(CurrencyRestUtil.getParent(conversion)));

		// Name and attributes follow the same pattern, passing the conversion's current ones as
		// the fallback.
		RQLUtil.updateNameAndAttributes(conversion, update.getNameAndAttributes(SkinUtil.createNameAndAttributes(conversion)));
	}

	@Delete
	public default void deleteResource() {
		delete();
	}

	@Override
	public default boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
	}

	/**
	 * Collects the year-to-date begin months into a set and fetches the method map once at
	 * construction, so each month lookup during one read reuses them.
	 */
	class CurrencyDataStructureHelper {
		private final CurrencyConversion conversion;
		private final _CurrencyConversionRQLCapable.Read read;
		private final Set<Month> ytdBeginMonths;
		private final Map<Month, CalculationMethod> conversionMethods;

		CurrencyDataStructureHelper(final CurrencyConversion conversion, final _CurrencyConversionRQLCapable.Read read) {
			this.conversion = conversion;
			this.read = read;
			this.ytdBeginMonths = IteratorUtil.buildSet(conversion.getYTDBeginMonths());
			this.conversionMethods = conversion.getCurrencyConversionMethods();
		}

		public Iterator<RateTable> getIterator() {
			final Iterator<TimeLevel> periodicities = getTimeLevels();

			return new UnwrapIterator<RateTable, TimeLevel>(periodicities) {
				@Override
				public RateTable unwrap(final TimeLevel periodicity) {
					final RateTable rateTable = CurrencyDataStructureHelper.this.read.getRateTable();

					rateTable.setDataLevel(periodicity);
					rateTable.setExchangeRatesIterator(createExchangeRatesIterator(periodicity, rateTable, periodicity.getUsableMonthRange().iterator()));

					return rateTable;
				}

				private Iterator<ExchangeRates> createExchangeRatesIterator(final TimeLevel periodicity, final RateTable rateTable, final Iterator<Month> months) {
					return new UnwrapIterator<ExchangeRates, Month>(months) {
						// Carries the last resolved method from month to month; there is one
						// instance per rate table, so it starts null again for each time level.
						private CalculationMethod previousMethod;

						@Override
						public ExchangeRates unwrap(final Month month) {
							final ExchangeRates exRates = rateTable.getExchangeRates();

							exRates.setPeriod(PostingPeriod.valueOf(month.getYear(), month.getMonthOfYear()));

							exRates.setClosingExchangeRate(Float64.valueOf(CurrencyDataStructureHelper.this.conversion.getEndRate(periodicity, month)));

							exRates.setAverageExchangeRate(Float64.valueOf(CurrencyDataStructureHelper.this.conversion.getAverageRate(periodicity, month)));

							// Only actual time levels get year-to-date values and a default
							// conversion type; other levels leave those fields unset.
							if (periodicity instanceof ActualTimeLevel) {
								exRates.setYearToDateRate(Float64.valueOf(CurrencyDataStructureHelper.this.conversion.getYearToDateRate(month)));

								exRates.setYearToDateBeginning(CurrencyDataStructureHelper.this.ytdBeginMonths.contains(month));

								CalculationMethod method = CurrencyDataStructureHelper.this.conversionMethods.get(month);

								// A month without its own method inherits the previous month's,
								// e.g. a method set for January only also applies to February and
								// March; if the first month has none, there is nothing to inherit
								// and the read fails.
								if (method == null) {
									if (this.previousMethod == null) {
										throw new ShouldNeverHappenException("snh: The currency conversion table had no first/previous entry for the " + "default calculation method.");
									}

									method = this.previousMethod;
								}

								this.previousMethod = method;

								final DefaultConversionType conversionType;
								// Only the account-level YTD method maps to the account-level
								// type; every other method maps to the posting-level type.
								if (method == CalculationMethod.ACCOUNT_LEVEL_WITH_YTD_RATE) {
									conversionType = DefaultConversionType.ACCOUNT_LEVEL_WITH_YEAR_TO_DATE_EXCHANGE_RATE;

								} else {
									conversionType = DefaultConversionType.POSTING_LEVEL_WITH_AVERAGE_OR_HISTORICAL_EXCHANGE_RATE;
								}

								exRates.setDefaultConversionTypeForTransactions(conversionType);
							}

							return exRates;
						}
					};
				}
			};
		}

		private Iterator<TimeLevel> getTimeLevels() {
			return SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
		}
	}
}
