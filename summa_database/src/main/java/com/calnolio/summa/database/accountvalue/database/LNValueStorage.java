package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.base.sugar.Checks;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.memory.TransientCacheManager;
import com.calnolio.sarah.server.threading.SarahRequestThreadPool;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.changeactions.AVABChangeAction;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey.FinancialValueHolderCachePartDimension;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey.LegalEntityPartnerValueProviderCachePartDimension;
import com.calnolio.summa.database.accountvalue.database.StoringValueHandler.AggregateType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.notification.AccountValueClientNotificationEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.imdb.DatabaseAccess;
import ln.imdb.Persistent;
import ln.imdb.Revision;
import ln.imdb.caching.CacheClearing;
import ln.imdb.caching.TransientCache;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.ImmutableLongArray;
import ln.imdb.persistent.collections.PersistentObjectRepository;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This database object stores the account values and holds the transient caches for computed
 * values.
 */
@Persistent
public class LNValueStorage extends DefaultPersistentObject implements DefaultObjectGraphMember {

  public static String TRANSIENT_VALUE_CACHE_NAME = "Transient Value Storage";

  private static String disableTransientCacheKey = "disableTransientCache";

  /**
   * Disables the transient value cache for the rest of the current transaction.
   */
  public static void disableTransientCacheForCurrentTransaction() {
    // The flag is stored against the transaction-bound storage instance, so getValue only sees it
    // when called on that same instance; it stays set until the transaction ends.
    Transaction.current().setContext(current(), disableTransientCacheKey, true);
  }

  private DefaultValuesDatabase valueDatabase;
  private PositionSaldoSwitchTotalValuesDatabase saldoSwitchValueDatabase;
  private PersistentObjectRepository<ImmutableLongArray> longArrayRepository;

  /**
   * Transient caches are not persisted and are created lazily by their synchronized getters, so
   * always access them through those getters.
   */
  private transient TransientCache<MutableValueKey, TechnicalValueArray> valueCache;
  private transient TransientCache<MutableLEPUsageKey, Set<LegalEntityPartnerItem>> lepUsageCache;

  public LNValueStorage() {
    valueDatabase = new DefaultValuesDatabase();
    saldoSwitchValueDatabase = new PositionSaldoSwitchTotalValuesDatabase();
    longArrayRepository = new PersistentObjectRepository<>();
  }

  /**
   * @return the current transaction bound {@link LNValueStorage} instance
   */
  public static LNValueStorage current() {
    return ((SummaRoot) DatabaseAccess.current().getRoot()).getValueStorage();
  }


  /**
   * returns all Dimensions that have bookings
   * 
   * @return {@link BookedDimensionsUsage}
   */
  public BookedDimensionsUsage getBookedDimensionUsage() {
    return valueDatabase.getBookedDimensionsUsage();
  }


  /**
   * executes the given change action, clears the cache entries of the changed consolidatables and
   * informs the clients.
   */
  public void accountValueChange(AVABChangeAction<?> action) {
    // The action runs before the caches are cleared, so the clearing and the client notification
    // reflect the state after the change.
    action.execute();

    CacheClearing cacheClearingInformation;
    // If all consolidatables changed, every value entry is dropped. Otherwise only the changed
    // consolidatables and the financial value holders depending on them are dropped.
    if (action.allConsolidatablesChanged()) {
      cacheClearingInformation = CacheClearing.clearAll();
    } else {
      cacheClearingInformation =
          new CacheClearing(FinancialValueHolderCachePartDimension.INSTANCE,
              SummaRoot.current().getOrganisationElementFacade().buildDependentFinancialValueHolderSet(
                  action.getChangedConsolidatables().iterator()));
    }

    Revision rev = Transaction.current().getRevision();
    getValueCache().clear(rev, cacheClearingInformation);
    // The legal entity partner usage cache is always cleared completely, because a change to any
    // value can alter which partners are booked.
    getLepUsageCache().clear(rev, CacheClearing.clearAll());
    // inform client
    notifyConsolidatablesCleared(cacheClearingInformation);
  }

  /**
   * Synchronized so that concurrent callers access the shared array repository one at a time.
   */
  public synchronized ImmutableLongArray putToArrayPoolIfAbsent(ImmutableLongArray array) {
    return longArrayRepository.putIfAbsent(array);
  }

  /**
   * deletes all AccountValues of the given {@link TimeLevel} from the database.
   * 
   * @param keyToRemove the time level whose values are deleted
   */
  public void clear(TimeLevel keyToRemove) {
    // Values are deleted first and the caches cleared after, so that no recomputation can cache
    // the values that were just deleted.
    ValueDatabaseFacade.clearAllValues(ValueDatabaseFacade.getAllTimeLevelValues(keyToRemove));

    Revision rev = Transaction.current().getRevision();
    getValueCache().clearAll(rev);
    getLepUsageCache().clearAll(rev);
    // inform client
    notifyConsolidatablesCleared(CacheClearing.clearAll());
  }


  public TechnicalValueArray getValue(Revision revision, ValueHolder valueHolderKey, FinancialValueHolder consolidatableKey,
      TimeLevel timeLevelKey, ValuationLevel valuationLevelKey, TransactionType transactionTypeKey,
      TransactionCurrency transactionCurrencyKey, @Nullable DisplayCurrency displayCurrencyKey,
      LegalEntityPartnerItem legalEntityPartnerKey) {

    return getValue(revision, valueHolderKey, consolidatableKey, timeLevelKey, valuationLevelKey, transactionTypeKey,
        transactionCurrencyKey, displayCurrencyKey, legalEntityPartnerKey, null);
  }

  public TechnicalValueArray getValue(Revision revision, ValueHolder valueHolderKey, FinancialValueHolder consolidatableKey,
      TimeLevel timeLevelKey, ValuationLevel valuationLevelKey, TransactionType transactionTypeKey,
      TransactionCurrency transactionCurrencyKey, @Nullable DisplayCurrency displayCurrencyKey,
      LegalEntityPartnerItem legalEntityPartnerKey, @Nullable ValueSource valueSourceKey) {
    MutableValueKey key = new MutableValueKey();
    key.setValueHolder(valueHolderKey) //
        .setFinancialValueHolder(consolidatableKey) //
        .setTimeLevel(timeLevelKey) //
        .setValuationLevel(valuationLevelKey) //
        .setTransactionType(transactionTypeKey.getObjectID()) //
        .setTransactionCurrency(transactionCurrencyKey) //
        .setDisplayCurrency(displayCurrencyKey) //
        .setLegalEntityPartner(legalEntityPartnerKey) //
        .setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(valueSourceKey));

    return getValue(revision, key);
  }

  public TechnicalValueArray getValue(Revision revision, MutableValueKey key) {
    Transaction trx = Transaction.current();
    // disable cache if disabled in transaction, or if disabled in developersettings.
    boolean disableCache = !((SummaRoot) trx.getIMDB().getRoot()).getDeveloperSettings().readIsServerSideTransientCachesEnabled() || (Boolean) trx.getContext(this, disableTransientCacheKey, false);
    if (disableCache) {
      // On bypass every call recomputes the array and nothing is cached.
      TechnicalValueArrayComputable computable = new TechnicalValueArrayComputable(this);
      return computable.compute(key, revision);
    } else {
      return getValueCache().getValue(key, revision);
    }
  }

  public TechnicalValueArray getValue(Revision revision, AccountValueKey accountValueKey) {
    MutableValueKey key = new MutableValueKey(accountValueKey);
    IdentifiableManager identManager = IdentifiableManager.current();
    // Each lookup throws a runtime exception if its OID cannot be resolved.
    MutableValueKey keyWithCurrency = key.setFinancialValueHolder((FinancialValueHolder) identManager.getIdentifiableThrowRuntimeException(accountValueKey.getConsolidatableOID()))
                                         .setTransactionCurrency((TransactionCurrency) identManager.getIdentifiableThrowRuntimeException(accountValueKey.getTransactionCurrencyOID()));
    // An OID of -123 is taken as no display currency and becomes null, the same as the nullable
    // parameter of the other overloads.
    DisplayCurrency dc = accountValueKey.getDisplayCurrencyOID() == -123L ? null : (DisplayCurrency) identManager.getIdentifiableThrowRuntimeException(accountValueKey.getDisplayCurrencyOID());

    keyWithCurrency.setDisplayCurrency(dc)
                   .setLegalEntityPartner((LegalEntityPartner) identManager.getIdentifiableThrowRuntimeException(accountValueKey.getLegalEntityPartnerValueProviderOID()))
                   .setTimeLevel((TimeLevel) identManager.getIdentifiableThrowRuntimeException(accountValueKey.getTimeLevelOID()))
                   .setTransactionType(accountValueKey.getTransactionTypeOIDs())
                   .setValuationLevel((ValuationLevel) identManager.getIdentifiableThrowRuntimeException(accountValueKey.getValuationLevelOID()))
                   .setValueHolder((ValueHolder) identManager.getIdentifiableThrowRuntimeException(accountValueKey.getValueHolderOID()));
    return getValue(revision, key);
  }

  /**
   * stores the new values into database.
   * 
   * @param updates i.e. posting updates
   */
  public void store(InnerAccountValueUpdate... updates) {
    EnumSet<AggregateType> aggregateTypes = EnumSet.allOf(AggregateType.class);
    // Concurrent set, because in parallel mode the consumer tasks add to it from several threads.
    Set<FinancialValueHolder> modifiedConsolidatables = ConcurrentHashMap.newKeySet();

    // storeInParallel requires more than 2 threads, so pools with fewer than 3 core threads store
    // the updates one by one on this thread.
    if (SarahRequestThreadPool.getInstance().getCorePoolSize() < 3) { // serial execution
      for (InnerAccountValueUpdate update : updates) {
        ValueStoreContext context = DefaultValueStoreContext.create(update, aggregateTypes);
        update.storeWithMode(context, PersistentValueUpdater2.UPDATE_IMMEDIATELY);
        modifiedConsolidatables.add(context.getConsolidatable());
      }
    } else { //executed in parallel
      // Example: with 8 core threads, 4 worker tasks and 4 consumer tasks. With 3 core threads, 1
      // worker task and 2 consumer tasks.
      double consumerToWorkerRatio = 0.5;
      storeInParallel(aggregateTypes, modifiedConsolidatables, SarahRequestThreadPool.getInstance().getCorePoolSize(),
          consumerToWorkerRatio, updates);
    }
    // Built after all updates have finished, so it covers every modified consolidatable and its
    // dependents.
    CacheClearing cacheClearingInformation = new CacheClearing(FinancialValueHolderCachePartDimension.INSTANCE,
        SummaRoot.current().getOrganisationElementFacade().buildDependentFinancialValueHolderSet(modifiedConsolidatables.iterator()));

    Revision rev = Transaction.current().getRevision();
    getValueCache().clear(rev, cacheClearingInformation);
    // Booked partners may have changed, so the usage cache is cleared completely.
    getLepUsageCache().clearAll(rev);
    // inform client
    notifyConsolidatablesCleared(cacheClearingInformation);
  }


  public Set<LegalEntityPartnerItem> getBookedLegalEntityPartner(ValueHolder normalizedValueHolder) {
    return getLepUsageCache().getValue(new MutableLEPUsageKey(normalizedValueHolder),
        Transaction.current().getRevision());
  }

  public Set<LegalEntityPartnerItem> getBookedLegalEntityPartner(MutableLEPUsageKey lepOidPrefix) {
    return getLepUsageCache().getValue(lepOidPrefix,
        Transaction.current().getRevision());
  }

  /**
   * clears the cached values of these legal entity partners and notifies the clients about the
   * cache entries to clear.
   * 
   * @param changedLegalEntityPartnerKeys the changed legal entity partners
   */
  public void fireLegalEntityPartnerValueChangedOnly(@NotNull Collection<? extends LegalEntityPartner> changedLegalEntityPartnerKeys) {
    // An empty collection clears nothing and sends no notification.
    if (changedLegalEntityPartnerKeys.isEmpty()) {
      return;
    }
    // Only clears a cache that already exists. A cache that was never created holds nothing to
    // clear, and the getter would create it.
    if (null != valueCache) {
      // only clear out values of the changed legal entity partner value providers
      CacheClearing cacheClearingInformation = new CacheClearing(LegalEntityPartnerValueProviderCachePartDimension.INSTANCE,
          changedLegalEntityPartnerKeys);
      valueCache.clear(Transaction.current().getRevision(), cacheClearingInformation);
    }
    Set<Long> oids = SarahServerUtil.getOIDSet(changedLegalEntityPartnerKeys);
    // A client event is only scheduled when there is at least one OID.
    if (!oids.isEmpty()) {
      NotificationHandler.current().schedule(AccountValueClientNotificationEvent
          .createClearLegalEntityPartnerEvent(oids, Transaction.current().getRevision().getRevisionID()));
    }
  }

  /**
   * clears all values from a given set of {@link FinancialValueHolder}s.
   * 
   * @param resetFinancialValueHolders the financial value holders whose values are cleared
   * @param clearServerCache is true, if the clients should be notified about the cleared entries.
   */
  public void clearFinancialValueHoldersValues(@NotNull Collection<FinancialValueHolder> resetFinancialValueHolders,
      boolean clearServerCache) {

    // With an empty collection nothing is cleared and no event is sent.
    if (resetFinancialValueHolders.isEmpty()) {
      return;
    }

    Revision rev = Transaction.current().getRevision();

    CacheClearing cacheClearingInformation = new CacheClearing(FinancialValueHolderCachePartDimension.INSTANCE,
        SummaRoot.current().getOrganisationElementFacade()
            .buildDependentFinancialValueHolderSet(resetFinancialValueHolders.iterator()));
    getValueCache().clear(rev, cacheClearingInformation);

    // The server-side value cache is always cleared; the flag only decides whether clients are
    // notified.
    if (clearServerCache) {
      notifyConsolidatablesCleared(cacheClearingInformation);
    }
  }

  /**
   * @return the {@link DefaultValuesDatabase} associated with this {@link LNValueStorage}
   */
  DefaultValuesDatabase getValueDatabase() {
    return valueDatabase;
  }

  /**
   * @return the {@link PositionSaldoSwitchTotalValuesDatabase} associated with this
   *         {@link LNValueStorage}
   */
  PositionSaldoSwitchTotalValuesDatabase getSaldoSwitchValueDatabase() {
    return saldoSwitchValueDatabase;
  }

  /**
   * initializes and gets the LEPUsageCache
   */
  private synchronized TransientCache<MutableLEPUsageKey, Set<LegalEntityPartnerItem>> getLepUsageCache() {
    // Created on first use with the database of the transaction that makes the first call.
    if (lepUsageCache == null) {
      this.lepUsageCache = TransientCacheManager.createCache("LEP Usage Cache", //
          new LEPUsageComputable(), Transaction.current().getIMDB());
    }
    return this.lepUsageCache;
  }


  /**
   * initializes and gets the ValueCache
   */
  private synchronized TransientCache<MutableValueKey, TechnicalValueArray> getValueCache() {
    if (valueCache == null) {
      this.valueCache = TransientCacheManager.createCache(TRANSIENT_VALUE_CACHE_NAME, //
          new TechnicalValueArrayComputable(this), Transaction.current().getIMDB(), true);
    }
    return this.valueCache;
  }

  /**
   * Informs the client that these consolidatables have changed and thus cache entries need to be
   * cleared there.
   */
  private void notifyConsolidatablesCleared(@NotNull CacheClearing cacheClearingInformation) {
    Set<Long> oids;
    if (!cacheClearingInformation.isClearAll()) {
      // collect the OIDs of the cleared consolidatables
      oids = cacheClearingInformation.getCachePartIdentifiers(FinancialValueHolderCachePartDimension.INSTANCE)
          .stream()
          .map(Identifiable::getObjectID)
          .collect(Collectors.toSet());
    } else {
      // an empty set marks a complete clearing of the cache
      oids = Collections.emptySet();
    }
    NotificationHandler.current()
        .schedule(AccountValueClientNotificationEvent.createClearConsolidatablesEvent(oids, Transaction.current().getRevision().getRevisionID()));
  }

  /**
   * Executes the storing of value updates in separate worker and consumer threads. At least one
   * worker and one consumer are invoked.
   * 
   * @param aggregateTypes aggregate types, which the consumer should create deltas for
   * @param modifiedConsolidatables contains the modified consolidatables at the end, has to be
   *        thread safe
   * @param numberThreads total number of threads used for parallel execution
   * @param consumerToWorkerRatio ratio to divide "numberThreads" into worker and consumer threads
   * @param updates the value update to process
   */
  private void storeInParallel(EnumSet<AggregateType> aggregateTypes,
      Set<FinancialValueHolder> modifiedConsolidatables, int numberThreads, double consumerToWorkerRatio,
      InnerAccountValueUpdate[] updates) {

    // Precondition matching the serial fallback in store, which is used for fewer than 3 threads.
    Checks.checkState(numberThreads > 2);

    // ensure min 1 workers is invoked:
    int numberWorkerTasks = Math.max(Math.min(numberThreads - 1, (int) (numberThreads * consumerToWorkerRatio)), 1);
    int numberConsumerTasks = numberThreads - numberWorkerTasks;

    Checks.checkState(numberWorkerTasks >= 1);
    Checks.checkState(numberConsumerTasks >= 1);

    // handles updating of values via worker threads
    final WorkerQueueValueUpdater queue = new WorkerQueueValueUpdater(numberConsumerTasks);
    // consumer threads creates delta updates from using updates and puts delta updates into queue
    final SarahRequestThreadPool threadPool = SarahRequestThreadPool.getInstance();
    // The consumers are started from a pool task so that this thread is free to wait on the queue.
    Future<?> future = threadPool.submit(() -> {
      try {
        // Stream distributed to the consumer threads
        List<Callable<Void>> consumerThreads = Stream.of(updates)
          .map(update -> (Callable<Void>) () -> {
            ValueStoreContext context = DefaultValueStoreContext.create(update, aggregateTypes);
            update.storeWithMode(context, queue);
            modifiedConsolidatables.add(context.getConsolidatable());
            return null;
          }).collect(Collectors.toList());

        // The last argument is never below 100. Example: 1000 updates with 4 workers gives 250;
        // 200 updates gives 100.
        threadPool.executeTasks(consumerThreads, v -> {}, Math.max(updates.length / numberWorkerTasks, 100));
      } finally {
        // In finally so the queue is finished even when a consumer throws, letting awaitCompletion
        // return.
        queue.finish();
      }
    });

    // wait for worker threads to finish
    queue.awaitCompletion();
    // Read after the queue completes so that a consumer failure is rethrown here.
    try {
      future.get();
    } catch (InterruptedException e) {
      // An interrupt is only accepted if the transaction was cancelled; otherwise it is reported
      // as an illegal state.
      Transaction.current().checkCanceled();
      throw new IllegalStateException("Thread is interrupted but Transaction is not cancelled");
    } catch (ExecutionException e) {
      // Runtime exceptions and errors from the consumers are rethrown unchanged; checked
      // exceptions are wrapped.
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new IllegalStateException(e);
    }
  }
}
