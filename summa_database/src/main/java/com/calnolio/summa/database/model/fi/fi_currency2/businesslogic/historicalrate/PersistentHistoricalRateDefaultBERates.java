/*
 * Stores every given exchange rate for one business event, including 1.0, in an insertion-ordered
 * persistent map keyed by display currency object ID, and converts transaction-currency amounts
 * with them. getRate supplies 1.0 for absent currencies, and calculateDisplayValue builds on it.
 * The including-defaults view adds those fallback rates for each display currency that the
 * currency support reports as active for the transaction currency. The single field rateMap is
 * reached by the persistence layer through index 0 accessors, and the log and instance
 * constructors do not create the map themselves.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate;

import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateCurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks {@link CurrencyConversion} rate definitions for a specific business event.
 */
public class PersistentHistoricalRateDefaultBERates extends DefaultPersistentObject
		implements HistoricalRateCurrencyConverter, DefaultObjectGraphMember
{

	/**
	 * Fallback rate that getRate returns for display currencies with no entry.
	 */
	public static double DEFAULT_RATE = 1.0;

	/**
	 * Map with Key = Display Currency OID and Value = Rate
	 */
	private PersistentMap<Long, Double> rateMap;

	/**
	 * Creates the rates from a map.
	 * @param aRateMap map of display currency to rates
	 */
	public PersistentHistoricalRateDefaultBERates(final Map<DisplayCurrency, Double> aRateMap)
	{
		// The linked map keeps the caller's iteration order and stores all entries, including
		// rates of 1.0.
		rateMap = new PersistentLinkedHashMap<Long, Double>();
		aRateMap.forEach((id, rate) -> rateMap.put(id.getObjectID(), rate));
	}

	@Override
	public double getRate(@NotNull final DisplayCurrency aDisplayCurrency)
	{
		final Double rate = rateMap.get(aDisplayCurrency.getObjectID());
		// With a stored map {42→0.9}, the currency with OID 42 gets 0.9 and any other gets 1.0.
		return Objects.requireNonNullElse(rate, DEFAULT_RATE);
	}

	@Override
	public long calculateDisplayValue(
			final long theValueInTransactionCurrency,
			final TransactionCurrency theTransactionCurrency,
			final DisplayCurrency theDisplayCurrency)
	{

		// Asserts that the target differs from the transaction currency's own display currency;
		// this is checked only when assertions are enabled.
		assert !Util.equals(theTransactionCurrency.getDisplayCurrency(), theDisplayCurrency);

		final double rate = getRate(theDisplayCurrency);
		return CurrencyConversionDetailsUtil.calculateDisplayValue(
				rate,
				theValueInTransactionCurrency,
				theTransactionCurrency.getDecimalDigits(),
				theDisplayCurrency.getDecimalDigits()
		);
	}

	@NotNull
	@Override
	public Map<Long, Double> getDisplayCurrencyOIDToRateMap()
	{
		return Collections.unmodifiableMap(rateMap);
	}

	@NotNull
	@Override
	public Map<Long, Double> getDisplayCurrencyOIDToRateMapIncludingDefaultRates(
			FinancialAreaCurrencySupport aCurrencySupport, TransactionCurrency aTransactionCurrency)
	{
		// Collects the target display currencies of the conversions active for this transaction
		// currency; the Set merges conversions that share a target.
		final Set<DisplayCurrency> usedCurrencies = aCurrencySupport
				.getActiveCurrencyConversionsBySource(aTransactionCurrency)
				.stream()
				.map(CurrencyConversion::getDisplayCurrency)
				.collect(Collectors.toSet());

		// A copy, so that added defaults never reach the persistent map.
		Map<Long, Double> retval = new HashMap<>(rateMap);
		// Defaults are added only when at least one rate is stored. Stored {7→1.2} with active
		// targets 7 and 9 yields {7→1.2, 9→1.0}, while stored {} yields {} whatever the targets.
		if (!rateMap.isEmpty())
		{
			for (DisplayCurrency currency : usedCurrencies)
			{
				if (!retval.containsKey(currency.getObjectID()))
				{
					// The key is absent from the copy and therefore from rateMap, so getRate
					// returns DEFAULT_RATE here.
					retval.put(currency.getObjectID(), getRate(currency));
				}
			}
		}

		return Collections.unmodifiableMap(retval);
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		final PersistentHistoricalRateDefaultBERates that = (PersistentHistoricalRateDefaultBERates) o;
		// There is no null check, so rateMap must be set before equals or hashCode runs; only the
		// rate contents are compared.
		return rateMap.equals(that.rateMap);
	}

	@Override
	public int hashCode()
	{
		return rateMap.hashCode();
	}

	// Indexed field access for the persistence layer
	public Object _ln_getFieldValue(int index)
	{
		// Index 0 maps to rateMap, and any other index throws.
		switch (index)
		{
			case 0:
				return rateMap;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value)
	{
		switch (index)
		{
			case 0:
				rateMap = (PersistentMap<Long, Double>) value;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public int _ln_getFieldCount()
	{
		return 1;
	}

	public String _ln_getFieldName(int index)
	{
		switch (index)
		{
			case 0:
				// The field is persisted under this name, not under the Java field name.
				return "displayCurrencyOIDToRateMap";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	public boolean _ln_isSwappedField(int index)
	{
		switch (index)
		{
			case 0:
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readFieldValue(int index, Transaction transaction)
	{
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	private void writeFieldValue(Object value, int index, Transaction transaction)
	{
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	private Object readSwapData(int index, Transaction transaction)
	{
		// Swap-data indices are offset by the superclass field count, while the field-value
		// helpers above use the index unchanged.
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapData(Object value, int index, Transaction transaction)
	{
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Creates the object from a log constructor element.
	 * @param aLogCon log and persistent constructor element
	 */
	public PersistentHistoricalRateDefaultBERates(final LogConstructorElement aLogCon)
	{
		// rateMap is not assigned here; it comes through _ln_setFieldValue or the superclass.
		super(aLogCon);
	}

	/**
	 * Creates the object from an instance constructor element.
	 * @param aInstConElement instance construction element
	 */
	public PersistentHistoricalRateDefaultBERates(final InstanceConstructorElement aInstConElement)
	{
		super(aInstConElement);
	}

}
