/*
 * Collects AccountValueUpdate objects keyed by the OIDs of account, value holder, time level,
 * valuation level and currency, and creates each update on first request. Updates whose position
 * model is a general or sub ledger are also indexed by position model OID, and those OIDs are
 * grouped by model type, so ledger updates can be fetched per model or per type. addUpdate keeps
 * both indexes in step on insert, and clearEmptyUpdates and copyTo keep them in step on removal.
 * copyTo drains this map into another one and drops empty updates. buildUpdateArray passes each
 * update to an AVUpdateCounter while filling an array.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.api.block.procedure.primitive.LongProcedure;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.set.primitive.ImmutableLongSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.impl.factory.primitive.LongObjectMaps;
import org.eclipse.collections.impl.factory.primitive.LongSets;
import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;

/*
  Map of Account Value Updates by key.
  Updates of ledger position models are additionally grouped by position model OID and position model type.
 */
public class AVUpdateMap {
  /**
   * Only updates whose position model type is in this set enter updatesByModelOID and oidsByType.
   */
  private static final EnumSet<PositionModelType> ledgerModelTypes = EnumSet.of(
      PositionModelType.General_Ledger,
      PositionModelType.Sub_Ledger
  );

  /**
   * A single key is reused for every lookup and refilled by init. Two threads calling
   * getOrCreateUpdate on one map would overwrite each other's lookup values.
   */
  private final Key lookupKey = new Key(-1, -1, -1, -1, -1);
  private final Map<Key, AccountValueUpdate> updatesByKey = new UnifiedMap<>(); //The main map

  private final Map<PositionModelType, MutableLongSet> oidsByType = new UnifiedMap<>(); //Secondary grouping by position model type, to gather OIDs of ledger models.
  /**
   * Each set here holds the ledger updates of one position model OID. Sets are created on demand
   * and are never removed, even after they become empty.
   */
  private final MutableLongObjectMap<Set<AccountValueUpdate>> updatesByModelOID = LongObjectMaps.mutable.empty();

  @NotNull
  public AccountValueUpdate getOrCreateUpdate(Account account, FinancialValueHolder financialValueHolder, TimeLevel timeLevel, ValuationLevel fromValuationLevel, TransactionCurrency currency) {
    // Fills the shared key in place. Any null argument throws NullPointerException inside init
    // before the lookup.
    lookupKey.init(account, financialValueHolder, timeLevel, fromValuationLevel, currency);
    AccountValueUpdate update = updatesByKey.get(lookupKey);
    if (update == null) {
      update = new AccountValueUpdate(account, financialValueHolder, timeLevel, fromValuationLevel, currency);
      // The update is stored under a clone. Storing lookupKey itself would let the next init call
      // change a key already in the map, and the entry could then no longer be found.
      addUpdate(lookupKey.createClone(), update);
    }
    return update;
  }

  /**
   * Clears the map of empty AccountValueUpdates, including their ledger groupings.
   */
  public void clearEmptyUpdates() {
    Iterator<AccountValueUpdate> iterator = updatesByKey.values().iterator();
    AccountValueUpdate update;
    while (iterator.hasNext()) {
      update = iterator.next();
      // Empty values inside the update are cleared first, so an update that held only empty values
      // is removed as well.
      update.clearEmptyValues();
      if (!update.isEmpty()) {
        continue;
      }
      //remove if empty
      iterator.remove();
      // Non-ledger updates were never indexed, so there is nothing further to undo for them.
      if (!ledgerModelTypes.contains(update.getPositionModel().getPositionModelType())) {
        continue;
      }
      updatesForModel(update.getValueHolder().getPositionModel()).remove(update);
      // Once the last update of a model is gone, its OID leaves the type group. The empty set
      // itself stays in updatesByModelOID.
      if (updatesByModelOID.get(update.getPositionModel().getObjectID()).isEmpty()) {
        oidsByType.get(update.getPositionModel().getPositionModelType()).remove(update.getPositionModel().getObjectID());
      }
    }
  }

  public ImmutableLongSet getGeneralLedgerOIDs() {
    MutableLongSet glOids = oidsByType.get(PositionModelType.General_Ledger);
    // Returns an immutable snapshot, so later changes to this map do not show in it. It is empty
    // when no general ledger update was ever added.
    return glOids == null ? LongSets.immutable.empty() : glOids.toImmutable();
  }

  public Collection<AccountValueUpdate> getUpdates() {
    // A fresh copy that callers may change without affecting the map.
    return new HashSet<>(updatesByKey.values());
  }

  public Set<AccountValueUpdate> getAccountValueUpdatesForPositionModelOID(long positionModelOID) {
    Set<AccountValueUpdate> accountValueUpdates = updatesByModelOID.get(positionModelOID);
    // An unmodifiable view rather than a copy, so later additions for this model show through it.
    return accountValueUpdates == null ? Collections.emptySet() : Collections.unmodifiableSet(accountValueUpdates);
  }


  public Set<AccountValueUpdate> getGeneralLedgerAccountUpdates() {
    // The wrapper sits around a new set that is the union of the update sets of every OID in the
    // type group.
    return Collections.unmodifiableSet(collectUpdatesOfType(PositionModelType.General_Ledger));
  }

  public Set<AccountValueUpdate> getSubLedgerAccountUpdates() {
    return Collections.unmodifiableSet(collectUpdatesOfType(PositionModelType.Sub_Ledger));
  }

  /*
    Builds the update array and counts every update with the given counter.
   */
  public AccountValueUpdate[] buildUpdateArray(AVUpdateCounter indexCounter) {
    // The array is sized to the map, and every update, empty or not, is placed in iteration order.
    // The counter itself returns early for empty updates.
    AccountValueUpdate[] toReturn = new AccountValueUpdate[updatesByKey.size()];
    int i = 0;
    for (AccountValueUpdate currentUpdate : updatesByKey.values()) {
      indexCounter.count(currentUpdate);
      toReturn[i] = currentUpdate;
      ++i;
    }
    return toReturn;
  }

  public AccountValueUpdate[] toArray() {
    return updatesByKey.values().toArray(new AccountValueUpdate[0]);
  }

  public void copyTo(AVUpdateMap destination) {
    // Drains this map: every entry is removed whether or not it was copied, so this map ends up
    // empty.
    for (Iterator<Map.Entry<Key, AccountValueUpdate>> iterator = updatesByKey.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<Key, AccountValueUpdate> entry = iterator.next();
      Key key = entry.getKey();
      AccountValueUpdate update = entry.getValue();
      update.clearEmptyValues();
      if (!update.isEmpty()) {
        // Going through addUpdate means an update whose key already exists in the destination is
        // merged via addEntriesFrom instead of replacing it. The same Key object is then shared by
        // the destination.
        destination.addUpdate(key, update);
      }
      iterator.remove();
      if (!ledgerModelTypes.contains(update.getPositionModel().getPositionModelType())) {
        continue;
      }
      updatesForModel(update.getPositionModel()).remove(update);
      // This follows the same clean-up as clearEmptyUpdates: the model OID leaves its type group
      // once its update set is empty.
      if (updatesByModelOID.get(update.getPositionModel().getObjectID()).isEmpty()) {
        oidsByType.get(update.getPositionModel().getPositionModelType()).remove(update.getPositionModel().getObjectID());
      }
    }
  }

  public int size() {
    return updatesByKey.size();
  }

  public boolean isEmpty() {
    // Returns true when every update is empty, or when there are no entries. size, by contrast,
    // also counts empty updates.
    for (AccountValueUpdate accountValueUpdate : updatesByKey.values()) {
      if (!accountValueUpdate.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /*
    Merges into an existing update with the same key, otherwise adds the update and registers ledger updates.
   */
  private void addUpdate(Key key, AccountValueUpdate update) {
    if (updatesByKey.containsKey(key)) {
      // On a merge only the existing update stays indexed. The incoming update is not added to the
      // ledger indexes.
      updatesByKey.get(key).addEntriesFrom(update);
    } else {
      updatesByKey.put(key, update);
      if (ledgerModelTypes.contains(update.getPositionModel().getPositionModelType())) {
        updatesForModel(update.getPositionModel()).add(update);
        // The OID is registered together with the model set. That pairing lets
        // collectUpdatesOfType look up a set for every OID in a type group.
        registerLedgerOID(update);
      }
    }
  }

  private void registerLedgerOID(AccountValueUpdate update) {
    MutableLongSet oidCollector = oidsByType.get(update.getPositionModel().getPositionModelType());
    // The group for a type is created by the first ledger update of that type.
    if (oidCollector == null) {
      oidCollector = LongSets.mutable.empty();
      oidsByType.put(update.getPositionModel().getPositionModelType(), oidCollector);
    }
    oidCollector.add(update.getPositionModel().getObjectID());
  }

  private Set<AccountValueUpdate> collectUpdatesOfType(PositionModelType positionModelType) {
    Set<AccountValueUpdate> updatesToReturn = new UnifiedSet<>();
    MutableLongSet oidCollectors = oidsByType.get(positionModelType);
    if (oidCollectors != null) {
      // The intersection cast makes the lambda Serializable. Each OID still in the group has a
      // non-empty set, because an OID is removed only once its set is empty.
      oidCollectors.forEach((LongProcedure & Serializable) oidCollector -> updatesToReturn.addAll(updatesByModelOID.get(oidCollector)));
    }
    return updatesToReturn;
  }

  private Set<AccountValueUpdate> updatesForModel(FinancialPositionModel positionModel) {
    // The set is created lazily and is stored before it is returned, so callers can add to it
    // directly.
    Set<AccountValueUpdate> updates = updatesByModelOID.get(positionModel.getObjectID());
    if (updates == null) {
      updates = new UnifiedSet<>();
      updatesByModelOID.put(positionModel.getObjectID(), updates);
    }
    return updates;
  }

  /**
   * Equality and hash cover all five OIDs. The fields are mutable only so that the lookup key can
   * be refilled by init.
   */
  private static class Key {
    private long accountOID;
    private long holderOID;
    private long levelOID;
    private long valuationLevelOID;
    private long currencyOID;

    public Key(long accountOID, long holderOID, long levelOID, long valuationLevelOID, long currencyOID) {
      this.accountOID = accountOID;
      this.holderOID = holderOID;
      this.levelOID = levelOID;
      this.valuationLevelOID = valuationLevelOID;
      this.currencyOID = currencyOID;
    }

    public Key createClone() {
      return new Key(accountOID, holderOID, levelOID, valuationLevelOID, currencyOID);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Key)) {
        return false;
      }

      Key key = (Key) o;

      if (accountOID != key.accountOID) {
        return false;
      }
      if (holderOID != key.holderOID) {
        return false;
      }
      if (levelOID != key.levelOID) {
        return false;
      }
      if (valuationLevelOID != key.valuationLevelOID) {
        return false;
      }
      if (currencyOID != key.currencyOID) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Each long is folded to an int by XORing its high and low halves, then combined with
      // multiplier 29. For example, all five OIDs equal to 1 give 1, 30, 871, 25260 and finally
      // 732541.
      int result = (int) (accountOID ^ (accountOID >>> 32));
      result = 29 * result + (int) (holderOID ^ (holderOID >>> 32));
      result = 29 * result + (int) (levelOID ^ (levelOID >>> 32));
      result = 29 * result + (int) (valuationLevelOID ^ (valuationLevelOID >>> 32));
      result = 29 * result + (int) (currencyOID ^ (currencyOID >>> 32));
      return result;
    }

    /**
     * Only object IDs are kept, so two different objects with equal OIDs produce equal keys.
     */
    public void init(Account account, FinancialValueHolder financialValueHolder, TimeLevel timeLevel, ValuationLevel valuationLevel, TransactionCurrency currency) {
      this.accountOID = account.getObjectID();
      this.holderOID = financialValueHolder.getObjectID();
      this.levelOID = timeLevel.getObjectID();
      this.valuationLevelOID = valuationLevel.getObjectID();
      this.currencyOID = currency.getObjectID();
    }
  }
}
