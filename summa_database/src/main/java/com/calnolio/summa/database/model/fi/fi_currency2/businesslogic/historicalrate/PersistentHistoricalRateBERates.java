/*
 * Stores exchange rates for one business event, keyed by display currency object ID, and converts
 * transaction-currency amounts with them. Rates come either from a display-currency map, which
 * drops rates equal to 1.0, or from RateElement children of an XML element. getXMLElement writes
 * them back in the displayCurrencyOID form that loadRates reads. getRate returns 1.0 for any
 * currency without an entry, so dropping default rates does not change lookups. The single
 * persistent field rateMap is exposed to the persistence layer through index 0 accessors, and the
 * log and instance constructors do not assign it themselves.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateCurrencyConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.apache.commons.lang.NotImplementedException;
import org.jetbrains.annotations.NotNull;

/**
 * Tracks {@link com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion} rate definitions for a
 * specific business event.
 */
public final class PersistentHistoricalRateBERates extends DefaultPersistentObject
		implements HistoricalRateCurrencyConverter, DefaultObjectGraphMember
{

	/**
	 * Fallback rate for display currencies with no stored entry; the map constructor also skips
	 * entries equal to it.
	 */
	private static double DEFAULT_RATE = 1.0;

	/**
	 * Map with Key = Display currency OID and Value = Rate
	 */
	private PersistentMap<Long, Double> rateMap;

	/**
	 * Creates the rates from an XML element.
	 * @param aCurrencyConversionElement element holding the rate elements
	 */
	PersistentHistoricalRateBERates(final LNElement aCurrencyConversionElement)
	{
		// The map must exist before loadRates puts entries into it.
		rateMap = new PersistentHashMap<Long, Double>();
		loadRates(aCurrencyConversionElement);
	}

	/**
	 * Creates the object from a log constructor element.
	 * @param aLogCon log and persistent constructor element
	 */
	@SuppressWarnings("unused")
	public PersistentHistoricalRateBERates(final LogConstructorElement aLogCon)
	{
		super(aLogCon);
	}

	/**
	 * Creates the object from an instance constructor element.
	 * @param aInstConElement instance construction element
	 */
	@SuppressWarnings("unused")
	public PersistentHistoricalRateBERates(final InstanceConstructorElement aInstConElement)
	{
		super(aInstConElement);
	}

	/**
	 * Creates the rates from a map; rates equal to the default rate are not stored.
	 * @param aRateMap map of display currency to rates
	 */
	public PersistentHistoricalRateBERates(
			final Map<DisplayCurrency, Double> aRateMap)
	{
		rateMap = new PersistentHashMap<Long, Double>();
		// The exact double comparison drops only entries of exactly 1.0, so {A→1.0, B→1.1} stores
		// just B's OID→1.1. Lookups are unaffected because getRate returns 1.0 for the missing
		// key, but the exposed and serialized maps omit it.
		aRateMap
				.entrySet()
				.stream()
				.filter(entry -> entry.getValue() != DEFAULT_RATE)
				.forEach(
						entry -> rateMap.put(entry.getKey().getObjectID(), entry.getValue())
				);
	}

	@Override
	public long calculateDisplayValue(
			final long theValueInTransactionCurrency,
			final TransactionCurrency theTransactionCurrency,
			final DisplayCurrency theDisplayCurrency)
	{
		// The transaction currency's display currency must differ from the target display currency
		assert !Util.equals(theTransactionCurrency.getDisplayCurrency(), theDisplayCurrency);

		// A currency with no stored rate converts at 1.0; the rate and both currencies'
		// decimal-digit counts are passed on together.
		final double rate = getRate(theDisplayCurrency);
		return CurrencyConversionDetailsUtil.calculateDisplayValue(
				rate,
				theValueInTransactionCurrency,
				theTransactionCurrency.getDecimalDigits(),
				theDisplayCurrency.getDecimalDigits()
		);
	}

	@Override
	public double getRate(@NotNull final DisplayCurrency aDisplayCurrency)
	{
		// The key is the display currency's object ID, which is how both constructors and
		// loadRates fill the map.
		final Double rate = rateMap.get(aDisplayCurrency.getObjectID());
		// A null from the map means no stored rate and becomes 1.0.
		return Objects.requireNonNullElse(rate, DEFAULT_RATE);
	}

	@NotNull
	@Override
	public Map<Long, Double> getDisplayCurrencyOIDToRateMap()
	{
		// Read-only view over the live persistent map: callers see later changes but cannot modify
		// it.
		return Collections.unmodifiableMap(rateMap);
	}

	@NotNull
	@Override
	public Map<Long, Double> getDisplayCurrencyOIDToRateMapIncludingDefaultRates(
			FinancialAreaCurrencySupport aCurrencySupport, TransactionCurrency aTransactionCurrency)
	{
		throw new NotImplementedException("You want this, you code it.");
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
		final PersistentHistoricalRateBERates that = (PersistentHistoricalRateBERates) o;
		// Equality depends only on the rate contents; the null check covers an object whose map
		// has not been set.
		if (rateMap != null ? !rateMap.equals(that.rateMap) : that.rateMap != null)
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		return (rateMap != null ? rateMap.hashCode() : 0);
	}

	@Override
	public LNElement getXMLElement(final String aName)
	{
		final LNElement element = new LNElement(aName);

		// Each entry becomes one RateElement with displayCurrencyOID and rate attributes,
		// following the hash map's iteration order.
		for (Map.Entry<Long, Double> entry : rateMap.entrySet())
		{
			final LNElement rateElement = new LNElement("RateElement");

			final Long key = entry.getKey();
			final Double value = entry.getValue();

			rateElement.setAttribute("displayCurrencyOID", XMLUtil.toString(key.longValue()));
			rateElement.setAttribute("rate", XMLUtil.toString(value.doubleValue()));

			element.addChild(rateElement);
		}
		return element;
	}

	private void loadRates(final LNElement aCurrencyConversionElement)
	{
		final List<LNElement> rateElements = aCurrencyConversionElement.getChildren("RateElement");
		for (LNElement rateElement : rateElements)
		{
			long displayOId;
			// A currencyOID attribute marks the legacy form, keyed by currency rather than display
			// currency; the currency facade translates that OID into a display OID.
			if (XMLUtil.containsAttribute(rateElement, "currencyOID"))
			{
				if (SummaRoot.current().getCurrencyFacade().isLegacyCurrencyOIDMappingAvailable())
				{
					final long currencyOId = XMLUtil.getLong(rateElement, "currencyOID");
					displayOId = SummaRoot
							.current()
							.getCurrencyFacade()
							.legacyConvertCurrencyOIDToDisplayOID(currencyOId);
				}
				else
				{
					// Without the legacy mapping such an element cannot be translated, so loading
					// stops instead of storing an untranslated key.
					throw new IllegalStateException("snh: no legacy data available");
				}
			}
			else
			{
				displayOId = XMLUtil.getLong(rateElement, "displayCurrencyOID");
			}
			final double rate = XMLUtil.getDouble(rateElement, "rate");
			// Rates of 1.0 read here are stored, and a repeated display OID overwrites the earlier
			// rate.
			rateMap.put(displayOId, rate);
		}
	}

	// Indexed field access for the persistence layer
	public Object _ln_getFieldValue(int index)
	{
		// Index 0 is the only field of this class, and any other index throws.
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

}
