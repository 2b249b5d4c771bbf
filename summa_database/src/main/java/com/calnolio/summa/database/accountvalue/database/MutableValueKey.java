/*
 * Holds the parts that identify one requested account value and serves as a key for the cache. The
 * parts are the value holder, the financial value holder, the valuation and time levels, the
 * partner, the transaction types, the currencies and the value-source filters. Fields are filled
 * by chained setters that each return this, or by resolving the OIDs of an AccountValueKey. The
 * cache partition path is two levels deep, financial value holder then legal entity partner,
 * matching the two dimensions the static block registers. isCacheable decides whether a finished
 * key may use the cache at all.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_util.Util;
import ln.imdb.caching.CacheKey;
import ln.imdb.caching.CachePartDimension;
import ln.imdb.caching.CachePartIdentifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MutableValueKey implements CacheKey {

	/**
	 * A single static list shared by every instance, filled once by the static block and returned
	 * by getCachePartDimensions, so all keys report the same two dimensions in the same order.
	 */
	private static final List<CachePartDimension> cachePartDimensions = new ArrayList<>(2);

	/**
	 * Adds the holder first and the partner second, the same order in which the static block
	 * registers their dimensions.
	 */
	@Override
	public void fillCachePartIdentifierPath(final List<CachePartIdentifier> path) {
		path.add(financialValueHolder);
		path.add(legalEntityPartner);
	}

	static {
		cachePartDimensions.add(FinancialValueHolderCachePartDimension.INSTANCE);
		cachePartDimensions.add(LegalEntityPartnerValueProviderCachePartDimension.INSTANCE);
	}

	@Override
	public List<CachePartDimension> getCachePartDimensions() {
		return cachePartDimensions;
	}

	/**
	 * Leaves every object reference and transactionTypeOIDs null, while the field initializers
	 * still set their defaults. Set transactionCurrency and financialValueHolder before calling
	 * isCacheable, and set transactionTypeOIDs before cloneKey, since both dereference these
	 * fields.
	 */
	public MutableValueKey() {
	}

	/**
	 * Every field except transactionTypeOIDs is resolved by getIdentifiableThrowRuntimeException
	 * from an OID in the key. The transaction type array is stored as the key's own array
	 * reference. Value source groups, the data map, the access mode and partnerFilter keep their
	 * defaults.
	 */
	public MutableValueKey(AccountValueKey key) {
		// One manager instance, taken from the current context, serves all the lookups below.
		IdentifiableManager identifiableManager = IdentifiableManager.current();

		// a display currency OID of -123 means the key has no display currency
		setFinancialValueHolder(identifiableManager.getIdentifiableThrowRuntimeException(key.getConsolidatableOID()))
				.setTransactionCurrency(
						identifiableManager.getIdentifiableThrowRuntimeException(key.getTransactionCurrencyOID())
				)
				.setDisplayCurrency(
						key.getDisplayCurrencyOID() == -123L ?
								null : identifiableManager.getIdentifiableThrowRuntimeException(key.getDisplayCurrencyOID())
				)
				.setLegalEntityPartner(
						identifiableManager.getIdentifiableThrowRuntimeException(
								key.getLegalEntityPartnerValueProviderOID()))
				.setTimeLevel(identifiableManager.getIdentifiableThrowRuntimeException(key.getTimeLevelOID()))
				.setTransactionType(key.getTransactionTypeOIDs())
				.setValuationLevel(identifiableManager.getIdentifiableThrowRuntimeException(key.getValuationLevelOID()))
				.setValueHolder(identifiableManager.getIdentifiableThrowRuntimeException(key.getValueHolderOID()));
	}

	/**
	 * Used only by cloneKey. Referenced objects are shared, but transactionTypeOIDs gets a fresh
	 * array, so writing to one key's array elements does not change the other's. partnerFilter is
	 * not copied, so the copy starts with LegalEntityPartnerFilter.DEFAULT. The source's array
	 * must be non-null because its length is read.
	 */
	MutableValueKey(MutableValueKey key) {
		this.valueHolder = key.valueHolder;
		this.financialValueHolder = key.financialValueHolder;
		this.valuationLevel = key.valuationLevel;
		this.legalEntityPartner = key.legalEntityPartner;
		final long[] newArray = new long[key.transactionTypeOIDs.length];
		System.arraycopy(key.transactionTypeOIDs, 0, newArray, 0, key.transactionTypeOIDs.length);
		this.transactionTypeOIDs = newArray;
		this.timeLevel = key.timeLevel;
		this.transactionCurrency = key.transactionCurrency;
		this.displayCurrency = key.displayCurrency;
		this.valueSourceGroup = key.valueSourceGroup;
		this.bookingValuationLevelType = key.bookingValuationLevelType;
		this.valueSourceGroupToExclude = key.valueSourceGroupToExclude;
		this.additionalValueSourceDataMap = key.additionalValueSourceDataMap;
		this.valuationLevelValueAccess = key.valuationLevelValueAccess;
	}

	/**
	 * After cloning, setter calls on either key leave the other key's fields unchanged.
	 */
	@Override
	public MutableValueKey cloneKey() {
		return new MutableValueKey(this);
	}

	private ValueHolder valueHolder;

	public MutableValueKey setValueHolder(ValueHolder valueHolder) {
		this.valueHolder = valueHolder;
		return this;
	}

	private FinancialValueHolder financialValueHolder;

	public MutableValueKey setFinancialValueHolder(FinancialValueHolder financialValueHolder) {
		this.financialValueHolder = financialValueHolder;
		return this;
	}

	private ValuationLevel valuationLevel;

	public MutableValueKey setValuationLevel(ValuationLevel valuationLevel) {
		this.valuationLevel = valuationLevel;
		return this;
	}

	/**
	 * Used unless setBookingValuationLevelType replaces it; equals compares it by identity.
	 */
	private BookingValuationLevelType bookingValuationLevelType
			= BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;

	public MutableValueKey setBookingValuationLevelType(BookingValuationLevelType bookingValuationLevelType) {
		this.bookingValuationLevelType = bookingValuationLevelType;
		return this;
	}

	private LegalEntityPartner legalEntityPartner;

	public MutableValueKey setLegalEntityPartner(LegalEntityPartner legalEntityPartner) {
		this.legalEntityPartner = legalEntityPartner;
		return this;
	}

	/**
	 * The setter stores the caller's array itself. A caller that later edits that array changes
	 * this key's equality and hash. Calling setTransactionType() with no arguments stores an empty
	 * array, not null.
	 */
	private long[] transactionTypeOIDs;

	public MutableValueKey setTransactionType(long... transactionTypeOIDs) {
		this.transactionTypeOIDs = transactionTypeOIDs;
		return this;
	}

	private TimeLevel timeLevel;

	public MutableValueKey setTimeLevel(TimeLevel timeLevel) {
		this.timeLevel = timeLevel;
		return this;
	}

	private TransactionCurrency transactionCurrency;

	public MutableValueKey setTransactionCurrency(TransactionCurrency transactionCurrency) {
		this.transactionCurrency = transactionCurrency;
		return this;
	}

	private DisplayCurrency displayCurrency;

	/**
	 * Null is allowed; equals, hashCode and toString all handle a null display currency.
	 */
	public MutableValueKey setDisplayCurrency(@Nullable DisplayCurrency displayCurrency) {
		this.displayCurrency = displayCurrency;
		return this;
	}

	/**
	 * Must stay non-null: hashCode and toString call methods on it without a check. Together with
	 * an empty exclude group, EMPTY is a precondition of isCacheable.
	 */
	private ValueSourceGroup valueSourceGroup = ValueSourceGroup.EMPTY;

	public MutableValueKey setValueSourceGroup(@NotNull ValueSourceGroup valueSourceGroup) {
		this.valueSourceGroup = valueSourceGroup;
		return this;
	}

	/**
	 * equals compares this field with !=, so two keys match here only when they hold the same
	 * instance, for example both still EMPTY.
	 */
	private ValueSourceGroup valueSourceGroupToExclude = ValueSourceGroup.EMPTY;

	/**
	 * May be null; toString then prints " empty map" and equals and hashCode treat null as a
	 * distinct value.
	 */
	private AdditionalValueSourceDataMap additionalValueSourceDataMap;

	/**
	 * Must stay non-null, because hashCode calls hashCode on it and toString calls name() on it;
	 * equals compares it by identity.
	 */
	private ValuationLevelValueAccess valuationLevelValueAccess = ValuationLevelValueAccess.DEFAULT;

	public MutableValueKey setValuationLevelValueAccess(ValuationLevelValueAccess valuationLevelValueAccess) {
		this.valuationLevelValueAccess = valuationLevelValueAccess;
		return this;
	}

	public AdditionalValueSourceDataMap getAdditionalValueSourceDataMap() {
		return additionalValueSourceDataMap;
	}

	public MutableValueKey setAdditionalValueSourceDataMap(@Nullable AdditionalValueSourceDataMap additionalValueSourceDataMap) {
		this.additionalValueSourceDataMap = additionalValueSourceDataMap;
		return this;
	}

	public ValueSourceGroup getValueSourceGroupToExclude() {
		return valueSourceGroupToExclude;
	}

	/**
	 * Writes valueSourceGroupToExclude; it must be non-null for the same hashCode and toString
	 * reasons as valueSourceGroup.
	 */
	public MutableValueKey setExcludeValueSources(@NotNull ValueSourceGroup valueSourceGroup) {
		this.valueSourceGroupToExclude = valueSourceGroup;
		return this;
	}

	public ValueHolder getValueHolder() {
		return valueHolder;
	}

	public FinancialValueHolder getFinancialValueHolder() {
		return financialValueHolder;
	}

	public ValuationLevel getValuationLevel() {
		return valuationLevel;
	}

	public BookingValuationLevelType getBookingValuationLevelType() {
		return bookingValuationLevelType;
	}

	public LegalEntityPartner getLegalEntityPartner() {
		return legalEntityPartner;
	}

	/**
	 * Returns the internal array, not a copy; writing to it changes this key's equals and hashCode
	 * results.
	 */
	public long[] getTransactionTypeOIDs() {
		return transactionTypeOIDs;
	}

	public TimeLevel getTimeLevel() {
		return timeLevel;
	}

	public TransactionCurrency getTransactionCurrency() {
		return transactionCurrency;
	}

	@Nullable
	public DisplayCurrency getDisplayCurrency() {
		return displayCurrency;
	}

	public ValueSourceGroup getValueSourceGroup() {
		return valueSourceGroup;
	}

	/**
	 * Single-constant enum used as the dimension marker for FinancialValueHolder parts.
	 */
	public enum FinancialValueHolderCachePartDimension
			implements CachePartDimension<FinancialValueHolder> {
		INSTANCE;
	}

	/**
	 * Single-constant enum used as the dimension marker for LegalEntityPartner parts.
	 */
	public enum LegalEntityPartnerValueProviderCachePartDimension
			implements CachePartDimension<LegalEntityPartner> {
		INSTANCE;
	}

	/**
	 * Covers every field except partnerFilter. References use null-safe equals, the array is
	 * compared by content, and the enum-like fields are compared by identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof MutableValueKey)) { return false; }

		MutableValueKey that = (MutableValueKey) o;

		if (financialValueHolder != null ? !financialValueHolder.equals(that.financialValueHolder)
		                                 : that.financialValueHolder != null) { return false; }
		if (transactionCurrency != null ? !transactionCurrency.equals(that.transactionCurrency)
		                                : that.transactionCurrency != null) { return false; }
		if (displayCurrency != null ? !displayCurrency.equals(that.displayCurrency)
		                            : that.displayCurrency != null) { return false; }
		if (legalEntityPartner != null ? !legalEntityPartner.equals(that.legalEntityPartner)
		                               : that.legalEntityPartner != null) { return false; }
		if (timeLevel != null ? !timeLevel.equals(that.timeLevel) : that.timeLevel != null) { return false; }
		// Arrays.equals treats two null arrays as equal and is order-sensitive, so {1, 2} and {2,
		// 1} differ.
		if (!Arrays.equals(transactionTypeOIDs, that.transactionTypeOIDs)) { return false; }
		if (bookingValuationLevelType != that.bookingValuationLevelType) { return false; }
		if (valuationLevel != null ? !valuationLevel.equals(that.valuationLevel) : that.valuationLevel != null) {
			return false;
		}
		if (valueHolder != null ? !valueHolder.equals(that.valueHolder) : that.valueHolder != null) { return false; }
		if (valueSourceGroup != null
		    ? !Util.equals(valueSourceGroup, that.valueSourceGroup) : that.valueSourceGroup != null) { return false; }
		if (valueSourceGroupToExclude != that.valueSourceGroupToExclude) { return false; }
		if (additionalValueSourceDataMap != null ? !additionalValueSourceDataMap.equals(that.additionalValueSourceDataMap)
                : that.additionalValueSourceDataMap != null) { return false; }
        if (valuationLevelValueAccess != that.valuationLevelValueAccess) { return false; }

		return true;
	}

	/**
	 * Folds each field into the running total with a multiplier of 31, in declaration order.
	 * valueSourceGroup, valueSourceGroupToExclude and valuationLevelValueAccess are dereferenced
	 * unguarded, so they must be non-null. partnerFilter is not included, matching equals.
	 */
	@Override
	public int hashCode() {
		int result = valueHolder != null ? valueHolder.hashCode() : 0;
		result = 31 * result + (financialValueHolder != null ? financialValueHolder.hashCode() : 0);
		result = 31 * result + (valuationLevel != null ? valuationLevel.hashCode() : 0);
		result = 31 * result + (legalEntityPartner != null ? legalEntityPartner.hashCode() : 0);
		// Arrays.hashCode hashes the array by its contents, so keys whose arrays hold the same
		// OIDs in the same order get the same value.
		result = 31 * result + (transactionTypeOIDs != null ? Arrays.hashCode(transactionTypeOIDs) : 0);
		result = 31 * result + (timeLevel != null ? timeLevel.hashCode() : 0);
		result = 31 * result + (transactionCurrency != null ? transactionCurrency.hashCode() : 0);
		result = 31 * result + (displayCurrency != null ? displayCurrency.hashCode() : 0);
		result = 31 * result + valueSourceGroup.hashCode();
		result = 31 * result + (bookingValuationLevelType != null ? bookingValuationLevelType.hashCode() : 0);
		result = 31 * result + valueSourceGroupToExclude.hashCode();
		result = 31 * result + (additionalValueSourceDataMap != null ? additionalValueSourceDataMap.hashCode() : 0);
		result = 31 * result + valuationLevelValueAccess.hashCode();

		return result;
	}

	@Override
	public String toString() {

		// Substitutes a fixed text for a null map so the output still shows the field.
		String additionString = additionalValueSourceDataMap == null ? " empty map"
				: additionalValueSourceDataMap.toString();

		return "MutableValueKey{" +
		       "valueHolder=" + valueHolder +
		       ", consolidationValueHolder=" + financialValueHolder +
		       ", bookingValuationLevelType=" + bookingValuationLevelType +
		       ", valuationLevel=" + valuationLevel +
		       ", legalEntityPartner=" + legalEntityPartner +
		       ", transactionType=" + Arrays.toString(transactionTypeOIDs) +
		       ", timeLevel=" + timeLevel +
		       ", transactionCurrency=" + transactionCurrency +
		       ", displayCurrency=" + displayCurrency +
		       ", valueSources=" + valueSourceGroup.toString() +
		       ", valueSourceToExclude=" + valueSourceGroupToExclude.toString() +
		       ", additionalValueSourceDataMap=" + additionString +
		       ", valueAccessConfigType=" + valuationLevelValueAccess.name() +
		       '}';
	}

	ValuationLevelValueAccess getValuationLevelValueAccess() {
		return valuationLevelValueAccess;
	}

	/**
	 * Evaluated left to right and stops at the first false. transactionCurrency and
	 * financialValueHolder are dereferenced only once both source groups are empty, and at that
	 * point they must be non-null. The key qualifies only when no source filters are set, the
	 * transaction currency reports all currencies, the financial value holder enables caching for
	 * this value holder, and the partner filter accepts the partner.
	 */
	boolean isCacheable() {

		return valueSourceGroup.isEmpty()
		       && valueSourceGroupToExclude.isEmpty()
		       && transactionCurrency.isAllTransactionCurrencies()
		       && financialValueHolder.isPositionSaldoSwitchValueCachingActivated(valueHolder)
		       && partnerFilter.test(legalEntityPartner);
	}

	/**
	 * Only isCacheable reads it. It is left out of equals, hashCode, toString and the copy
	 * constructor, and can be set only from within the package.
	 */
	private LegalEntityPartnerFilter partnerFilter = LegalEntityPartnerFilter.DEFAULT;

	void setPartnerFilter(LegalEntityPartnerFilter filter) {
		this.partnerFilter = filter;
	}

	LegalEntityPartnerFilter getPartnerFilter() {
		return partnerFilter;
	}

}
