/*
 * Collects the values that account value updates produce during quote processing for one account,
 * time level, financial value holder and transaction currency, and answers value queries that
 * merge those pending values with values already stored in the database. accumulate feeds each
 * update's entries into a private cache keyed by valuation level, partner, transaction type,
 * display currency, value source and data map. It also records the level, partner and currency
 * combinations touched and forwards the entries to the update map for every quoted reference.
 * getCombinations then lists the touched combinations, and getValues sums the cached values (for a
 * group, also those of its assigned levels) with the stored values at the revision captured on
 * construction. All cache calls share one mutable key object, so concurrent calls would corrupt
 * each other's lookups.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation.QuoteChangeContext;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import ln.imdb.Revision;
import ln.imdb.persistent.LongArray;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class QuotePostUpdateValuesProcessor {

  /**
   * The storage and the revision are taken from the current context when the processor is built,
   * so every database read in computeValues uses the revision of the transaction that was active
   * at construction.
   */
  private final LNValueStorage valueStorage = LNValueStorage.current();
  private final Revision revision = Transaction.current().getRevision();
  /**
   * TreeSet ordered by UpdateCombination.compareTo, which both drops duplicate combinations and
   * makes getCombinations yield delta levels before all other levels.
   */
  private final Set<UpdateCombination> combinations = new TreeSet<>();

  /**
   * Shared update context that supplies the groups of each delta level, the consolidation-saldo
   * switch state that turns off forwarding to quoted references, and the predicate deciding
   * whether stored database values are read.
   */
  private final AVUpdateEnhancer.Context context;
  private BookableAccount account;
  private TimeLevel timeLevel;
  private FinancialValueHolder financialValueHolder;
  private TransactionCurrency transactionCurrency;
  private ValueCache valueCache;

  QuotePostUpdateValuesProcessor(BookableAccount account, TimeLevel timeLevel,
      FinancialValueHolder financialValueHolder,
      TransactionCurrency transactionCurrency, AVUpdateEnhancer.Context context) {
    this.account = account;
    this.timeLevel = timeLevel;
    this.financialValueHolder = financialValueHolder;
    this.transactionCurrency = transactionCurrency;
    this.context = context;
    valueCache = new ValueCache();

  }

  BookableAccount getAccount() {
    return account;
  }

  TimeLevel getTimeLevel() {
    return timeLevel;
  }

  TransactionCurrency getTransactionCurrency() {
    return transactionCurrency;
  }


  /**
   * Iterates the live set, so adding combinations while iterating, for example through accumulate,
   * may make the iterator throw ConcurrentModificationException.
   */
  Iterator<UpdateCombination> getCombinations() {
    return combinations.iterator();
  }

  /**
   * Form without an additional data map; a null value source asks for the total entry, which
   * addEntries and addValueEntry fill across sources.
   */
  LongArray getValues(ValuationLevel valuationLevel, LegalEntityPartnerItem partner,
      DisplayCurrency displayCurrency, TransactionType transactionType, ValueSource valueSource) {
    return getValues(valuationLevel, partner, displayCurrency, transactionType, valueSource, null);
  }

  LongArray getValues(ValuationLevel valuationLevel, LegalEntityPartnerItem partner,
      DisplayCurrency displayCurrency, TransactionType transactionType, ValueSource valueSource,
      AdditionalValueSourceDataMap additionalDataMap) {
    return valueCache
        .computeValues(valuationLevel, partner, transactionType, displayCurrency, valueSource,
            additionalDataMap);
  }

  /**
   * getCombinations and getValues only see what has been accumulated so far, so every update must
   * pass through here before they are used.
   */
  void accumulate(AccountValueUpdate updateResult, AVUpdateMap avUpdate,
      Set<OrganisationElementReference> quotedReferences) {
    valueCache.addEntries(updateResult, avUpdate, quotedReferences);
  }

  void addValue(ValuationLevel valuationLevel, TransactionType transactionType,
      LegalEntityPartnerItem partner,
      DisplayCurrency displayCurrency, int valueIndex, long value, ValueSource valueSource,
      @Nullable AdditionalValueSourceDataMap additionalDataMap) {
    // Zero values are dropped so that no empty cache entry is created for them.
    if (value != 0) {
      valueCache
          .addValueEntry(valuationLevel, partner, transactionType, displayCurrency, valueIndex,
              value, valueSource, additionalDataMap);
    }
  }

  /**
   * Registers the combination itself and, for a delta level, one combination per group that the
   * dimensions cache returns for it, so group totals are listed too; a null partner becomes the
   * default partner in the UpdateCombination constructor.
   */
  private void addCombination(ValuationLevel valuationLevel, LegalEntityPartnerItem partner,
      DisplayCurrency displayCurrency) {

    combinations.add(new UpdateCombination(valuationLevel, partner, displayCurrency));
    if (valuationLevel instanceof ValuationLevelDelta) {
      for (ValuationLevelGroup group : context.getDimensionsCache()
          .getValuationLevelGroupsFor((ValuationLevelDelta) valuationLevel)) {
        combinations.add(new UpdateCombination(group, partner, displayCurrency));
      }
    }
  }

  /**
   * Identifies one valuation level, partner and display currency whose values changed; instances
   * are ordered and de-duplicated by the enclosing TreeSet.
   */
  static class UpdateCombination implements Comparable<UpdateCombination> {

    private final ValuationLevel level;
    private final LegalEntityPartnerItem item;
    private final DisplayCurrency currency;

    private UpdateCombination(ValuationLevel level, LegalEntityPartnerItem item,
        DisplayCurrency currency) {
      this.level = level;
      // A null partner is replaced by the default legal entity partner, so item is never null,
      // which compareTo, equals and hashCode depend on; the display currency may stay null.
      this.item =
          item == null ? SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner() : item;
      this.currency = currency;
    }

    ValuationLevel getLevel() {
      return level;
    }

    LegalEntityPartnerItem getItem() {
      return item;
    }

    DisplayCurrency getCurrency() {
      return currency;
    }

    /**
     * Orders delta levels first, then by the object IDs of level, partner and currency, placing a
     * null currency after any non-null one. Example: a delta level with ID 9 sorts before a
     * non-delta level with ID 3, and two combinations differing only in currency IDs 4 and 7 sort
     * 4 first. Returning 0 makes the TreeSet treat two combinations as duplicates.
     */
    @Override
    public int compareTo(@NotNull UpdateCombination o) {
      if (this.level instanceof ValuationLevelDelta && !(o.getLevel()
          instanceof ValuationLevelDelta)) {
        return -1;
      }
      if (o.getLevel() instanceof ValuationLevelDelta && !(this.level
          instanceof ValuationLevelDelta)) {
        return 1;
      }
      if (this.level.getObjectID() < o.getLevel().getObjectID()) {
        return -1;
      }
      if (this.level.getObjectID() > o.getLevel().getObjectID()) {
        return 1;
      }
      if (this.item.getObjectID() < o.getItem().getObjectID()) {
        return -1;
      }
      if (this.item.getObjectID() > o.getItem().getObjectID()) {
        return 1;
      }
      if (this.currency == null && o.getCurrency() != null) {
        return 1;
      }
      if (this.currency != null && o.getCurrency() == null) {
        return -1;
      }
      if (this.currency != null && o.getCurrency() != null) {
        if (this.currency.getObjectID() < o.getCurrency().getObjectID()) {
          return -1;
        }
        if (this.currency.getObjectID() > o.getCurrency().getObjectID()) {
          return 1;
        }
      }
      return 0;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof UpdateCombination)) {
        return false;
      }
      UpdateCombination that = (UpdateCombination) o;
      if (currency != null ? !currency.equals(that.currency) : that.currency != null) {
        return false;
      }
      if (!item.equals(that.item)) {
        return false;
      }
      if (!level.equals(that.level)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = level.hashCode();
      result = 31 * result + item.hashCode();
      result = 31 * result + (currency == null ? 0 : currency.hashCode());
      return result;
    }
  }

  /**
   * Store of accumulated values, each CacheKey mapping to a LongArray of values by index. Entries
   * exist both per value source and, under a key with null source and null data map, as a total
   * across sources.
   */
  private class ValueCache {

    private final Map<CacheKey, LongArray> cache = new HashMap<>();
    /**
     * Single mutable key reused for every put and lookup; getOrCreate clones it before storing,
     * because a stored key that was mutated later would no longer be found by its hash.
     */
    private final CacheKey reusableKey = new CacheKey(null, null, null, null, null, null);
    /**
     * On first use decides whether entries mirrored to the general ledger carried-forward account
     * keep their partner or take the default partner, then replaces itself with a constant mapper
     * so the sub-ledger configuration is read only once. It casts the position model to SubLedger
     * and is applied only inside the isSubLedger branch of addEntries.
     */
    private Function<LegalEntityPartner, LegalEntityPartner> partnerMapper = partner -> {
      if (((SubLedger) account.getPositionModel()).getGeneralLedgerCarriedForwardConfiguration()
          .useOriginalPartner()) {
        partnerMapper = p -> p;
        return partner;
      }
      LegalEntityPartnerItem defaultLegalEntityPartner =
          SummaRoot.current().getLegalEntityPartnerFacade()
              .getDefaultLegalEntityPartner();
      partnerMapper = p -> defaultLegalEntityPartner;
      return defaultLegalEntityPartner;
    };

    /**
     * Same self-replacing pattern for the transaction type: the first call picks either the
     * original type or the account's carried-forward transaction type, and later calls reuse that
     * choice.
     */
    private Function<TransactionType, TransactionType> typeMapper = transactionType -> {
      if (account.usesOriginalTransactionTypeForGeneralLedgerCarriedForward()) {
        typeMapper = t -> t;
        return transactionType;
      }
      TransactionType generalLedgerCarriedForwardAccountTransactionType = account
          .getGeneralLedgerCarriedForwardAccountTransactionType();
      typeMapper = t -> generalLedgerCarriedForwardAccountTransactionType;
      return generalLedgerCarriedForwardAccountTransactionType;
    };

    private void addEntries(AccountValueUpdate updateResult, AVUpdateMap avUpdate,
        Set<OrganisationElementReference> quotedReferences) {

      ValuationLevel valuationLevel = updateResult.getValuationLevel();
      // The level field is set once before the loop because every entry of one update shares the
      // update's valuation level.
      reusableKey.level = valuationLevel;
      // Because && binds tighter than ||, an entry is kept when its source is neither
      // carry-forward account type source, or when its data map oid is -1. For example, a
      // CARRY_FORWARD_ACCOUNT_TYPE_DELTA entry with oid -1 is kept, one with oid 5 is skipped, and
      // a PERIOD_END entry is always kept.
      updateResult.iterateValueInformationEntries(
          (valueArray, transactionType, displayCurrency, partner, dataMap, valueSource) -> {
            // filter out carry-forward account type entries
            if (valueSource != ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA
                && valueSource != ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO

                // except those whose data map oid is -1
                || (dataMap != null && dataMap.getOid() == -1)
                ) {
              // The cast requires every partner in an update to be a LegalEntityPartnerItem.
              addCombination(valuationLevel, (LegalEntityPartnerItem) partner, displayCurrency);
              reusableKey.item = (LegalEntityPartnerItem) partner;
              reusableKey.type = transactionType;
              reusableKey.currency = displayCurrency;
              reusableKey.source = valueSource;
              // the data map is only kept in the key for currency differences
              if (transactionType.isCurrencyDifference() &&
                  (valueSource == ValueSource.PERIOD_END
                      || valueSource == ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO)) {
                // A currency-difference type with a PERIOD_END or carried-forward period-end
                // source keeps a new map holding only the oid; any other type or source is stored
                // with a null data map.
                reusableKey.dataMap = new AdditionalValueSourceDataMap(dataMap.getOid());
              } else {
                reusableKey.dataMap = null;
              }
              getOrCreate(reusableKey).sum(valueArray);

              // Every entry with a source is also summed into the total entry, which getValues
              // reads for a null source; unlike addValueEntry, no shouldAggregateToTotalValue
              // check is made, and a null source already wrote the total above.
              if (valueSource != null) {
                reusableKey.source = null;
                reusableKey.dataMap = null;
                getOrCreate(reusableKey).sum(valueArray);
              }
              // In the consolidation-saldo switch state nothing is forwarded; otherwise the entry
              // is added, without data map or value source, to this account's update for each
              // quoted reference.
              if (!context.isConsolidationSaldoSwitchState()) {
                for (OrganisationElementReference organisationElementReference : quotedReferences) {
                  avUpdate.getOrCreateUpdate(account, organisationElementReference, timeLevel,
                      valuationLevel, transactionCurrency)
                      .addEntry(valueArray, transactionType, displayCurrency, partner, null, null);
                  // Sub-ledger values are also mirrored onto the general ledger carried-forward
                  // account, with type and partner passed through the mappers above.
                  if (account.isSubLedger()) {
                    avUpdate.getOrCreateUpdate(account.getGeneralLedgerCarriedForwardAccount(),
                        organisationElementReference, timeLevel, valuationLevel,
                        transactionCurrency)
                        .addEntry(valueArray, typeMapper.apply(transactionType), displayCurrency,
                            partnerMapper.apply(partner), null, null);
                  }
                }
              }
            }
          });
    }

    /**
     * Adds one value at one index; unlike addEntries it registers no combination and forwards
     * nothing to other updates.
     */
    private void addValueEntry(ValuationLevel valuationLevel, LegalEntityPartnerItem partner,
        TransactionType transactionType, DisplayCurrency displayCurrency,
        int valueIndex, long value, ValueSource valueSource,
        @Nullable AdditionalValueSourceDataMap additionalDataMap) {
      reusableKey.level = valuationLevel;
      reusableKey.item = partner;
      reusableKey.type = transactionType;
      reusableKey.currency = displayCurrency;
      reusableKey.source = valueSource;
      // Period-end sources require a data map, checked only when assertions are enabled; its oid
      // is kept in the key whatever the transaction type is.
      if (valueSource == ValueSource.PERIOD_END
          || valueSource == ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO) {
        assert (additionalDataMap != null)
            : "snh: period end booking doesn't have additional data!";
        reusableKey.dataMap = new AdditionalValueSourceDataMap(additionalDataMap.getOid());
      } else {
        reusableKey.dataMap = null;
      }
      getOrCreate(reusableKey).addEntry(value, valueIndex);
      // Only sources accepted by ValueSource.shouldAggregateToTotalValue also feed the null-source
      // total; a null source has already written the total above.
      if (valueSource != null && ValueSource.shouldAggregateToTotalValue(valueSource)) {
        reusableKey.source = null;
        reusableKey.dataMap = null;
        getOrCreate(reusableKey).addEntry(value, valueIndex);
      }
    }

    /**
     * Returns the live stored array, creating an empty one under a clone of the key if absent, so
     * callers add into the cache directly.
     */
    private LongArray getOrCreate(CacheKey key) {
      LongArray value = cache.get(key);
      if (value == null) {
        value = new LongArray();
        cache.put(key.createClone(), value);
      }
      return value;
    }

    /**
     * Builds a new array on each call: cached entries for the level and, for a group, for each
     * assigned delta level, then the stored database values when the model is initialized.
     * Example: a group with delta levels A and B sums the cached entries of the group, A and B,
     * then adds the stored values for the group key.
     */
    private LongArray computeValues(ValuationLevel valuationLevel, LegalEntityPartnerItem partner,
        TransactionType transactionType, DisplayCurrency displayCurrency,
        @Nullable ValueSource valueSource, @Nullable AdditionalValueSourceDataMap additionalDataMap
    ) {
      LongArray result = new LongArray();
      LongArray values;
      // ValuationLevel
      values = lookupValues(valuationLevel, partner, transactionType, displayCurrency, valueSource,
          additionalDataMap);
      if (values != null) {
        result.sum(values);
      }
      // ValuationLevelGroup
      if (valuationLevel instanceof ValuationLevelGroup) {
        ValuationLevelGroup valuationLevelGroup = (ValuationLevelGroup) valuationLevel;
        for (ValuationLevelDelta level : valuationLevelGroup.getAssignedValuationLevels()) {
          values = lookupValues(level, partner, transactionType, displayCurrency, valueSource,
              additionalDataMap);
          if (values != null) {
            result.sum(values);
          }
        }
      }
      // Without an initialized model only the cached values are returned.
      if (ModelRoot.isModelInitialized()) {
        MutableValueKey valueKey = new MutableValueKey();
        valueKey.setValueHolder(account)
            .setFinancialValueHolder(financialValueHolder)
            .setTimeLevel(timeLevel)
            .setValuationLevel(valuationLevel)
            .setTransactionType(transactionType.getObjectID())
            .setTransactionCurrency(transactionCurrency)
            .setDisplayCurrency(displayCurrency)
            .setLegalEntityPartner(partner)
            .setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(valueSource))
            .setAdditionalValueSourceDataMap(additionalDataMap);
        // For a null-source query outside the switch state, stored values of the
        // QUOTE_CALCULATION_EXCLUSION group are left out of the stored total.
        if (valueSource == null && !context.isConsolidationSaldoSwitchState()) {
          valueKey.setExcludeValueSources(ValueSourceGroup.QUOTE_CALCULATION_EXCLUSION);
        }

        // When the context's predicate rejects the key, an empty array is used and the result
        // holds cached values only.
        TechnicalValueArray valueArray = context.getCalculationIncludesDatabaseValuesPredicate()
            .test(valueKey) ? valueStorage.getValue(revision, valueKey)
            : TechnicalValueArray.getEmptyArray();
        // Also add the carried forward account type delta (data map -1) at index 0
        if (valueSource == null
            && (context.isDone() || (context instanceof QuoteChangeContext &&
            timeLevel instanceof PlanningTimeLevel))) {
          // For a null source when the context is done, or for a quote change context on a
          // planning time level, the same key is reused with its source group and data map
          // overwritten to read the stored carry-forward delta with oid -1; only its index 0 value
          // is added.
          valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(
              ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA));
          valueKey.setAdditionalValueSourceDataMap(new AdditionalValueSourceDataMap(-1));
          TechnicalValueArray carryForwardValueArray =
              context.getCalculationIncludesDatabaseValuesPredicate().test(valueKey) ?
                  valueStorage.getValue(revision, valueKey)
                  : TechnicalValueArray.getEmptyArray();
          if (carryForwardValueArray.getValue(0) != 0) {
            result.addEntry(carryForwardValueArray.getValue(0), 0);
          }

        }
        // Adds each non-zero stored value from the array's offset up to offset plus length; for
        // example, offset 2 and length 3 cover indices 2, 3 and 4.
        for (int valueIndex = valueArray.getOffset();
            valueIndex < valueArray.getOffset() + valueArray.getArrayLength(); valueIndex++) {
          long value = valueArray.getValue(valueIndex);
          if (value != 0) {
            result.addEntry(value, valueIndex);
          }
        }
      }
      return result;
    }

    /**
     * Uses the shared key without cloning because nothing is stored; returns null when no entry
     * matches, which computeValues skips.
     */
    private LongArray lookupValues(ValuationLevel valuationLevel, LegalEntityPartnerItem partner,
        TransactionType transactionType, DisplayCurrency displayCurrency, ValueSource valueSource,
        AdditionalValueSourceDataMap additionalDataMap) {
      reusableKey.level = valuationLevel;
      reusableKey.item = partner;
      reusableKey.type = transactionType;
      reusableKey.currency = displayCurrency;
      reusableKey.source = valueSource;
      reusableKey.dataMap = additionalDataMap;
      return cache.get(reusableKey);
    }
  }

  /**
   * Mutable map key over the six value coordinates; any field may be null, and equals and hashCode
   * treat null as a value of its own.
   */
  private static class CacheKey {

    private ValuationLevel level;
    private LegalEntityPartnerItem item;
    private TransactionType type;
    private DisplayCurrency currency;
    private ValueSource source;
    private AdditionalValueSourceDataMap dataMap;

    private CacheKey(ValuationLevel level, LegalEntityPartnerItem item, TransactionType type,
        DisplayCurrency currency, ValueSource source,
        @Nullable AdditionalValueSourceDataMap dataMap) {
      this.level = level;
      this.item = item;
      this.type = type;
      this.currency = currency;
      this.source = source;
      this.dataMap = dataMap;
    }

    /**
     * Snapshot used as the stored map key, so later changes to the shared reusableKey do not alter
     * it.
     */
    public CacheKey createClone() {
      return new CacheKey(level, item, type, currency, source, dataMap);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof CacheKey)) {
        return false;
      }
      CacheKey cacheKey = (CacheKey) o;
      if (currency != null ? !currency.equals(cacheKey.currency) : cacheKey.currency != null) {
        return false;
      }
      if (item != null ? !item.equals(cacheKey.item) : cacheKey.item != null) {
        return false;
      }
      if (type != null ? !type.equals(cacheKey.type) : cacheKey.type != null) {
        return false;
      }
      if (level != null ? !level.equals(cacheKey.level) : cacheKey.level != null) {
        return false;
      }
      if (dataMap != null ? !dataMap.equals(cacheKey.dataMap) : cacheKey.dataMap != null) {
        return false;
      }
      // Value sources are compared by reference, matching the == comparisons of ValueSource used
      // elsewhere in this class.
      if (source != null ? source != cacheKey.source : cacheKey.source != null) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      int result = type != null ? type.hashCode() : 0;
      result = 31 * result + (level != null ? level.hashCode() : 0);
      result = 31 * result + (currency != null ? currency.hashCode() : 0);
      result = 31 * result + (item != null ? item.hashCode() : 0);
      result = 31 * result + (dataMap != null ? dataMap.hashCode() : 0);
      result = 31 * result + (source != null ? source.hashCode() : 0);
      return result;
    }
  }
}
