/*
 * Keeps, for one financial area, the list of configured currency conversions and four lookup
 * caches built from the active ones, all stored as persistent fields read and written through the
 * transaction's change manager. setCurrencyConversions is the single write path: it replaces the
 * configured list, picks the active set (the new list, or the old active set while the owner is
 * affected by booking entries), rebuilds every cache from that set, then schedules edit events and
 * updates the historical rate handlers of each time level. The query methods only read the caches
 * or the configured list and treat a null field as empty. XML loading and saving, panel data and
 * the indexed field accessors round out the persistence of these five fields.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FinancialAreaCurrencySupport extends CustomDefaultTransactionCurrencySupport implements DefaultObjectGraphMember
{
   public FinancialAreaCurrencySupport(@NotNull final FinancialArea owner, @NotNull final TransactionCurrency transactionCurrency)
   {
      super(owner, transactionCurrency);
   }

   public FinancialAreaCurrencySupport(@NotNull final FinancialArea owner, @NotNull final LNElement xmlElement)
   {
      super(owner, xmlElement);
      initByXMLElement(xmlElement);
   }

   /**
    * Checks if there are any active <code>CurrencyConversion</code>s for this <code>FinancialArea</code>.
    * @return true if N > 0 else false 
    */
   public boolean hasMoreThanOneActiveCurrencyConversion()
   {
      // True as soon as at least one active conversion exists; the count is taken from a fresh
      // copy of the active conversions.
      return getActiveCurrencyConversions().size() > 0;
   }

   @Override
   @NotNull
   public Set<DisplayCurrency> getAllActiveDisplayCurrencies()
   {
      final Transaction txn = Transaction.current();
      // The keys of this cache are exactly the display currencies of the active conversions,
      // because rebuildCaches adds a key only when it stores a conversion for it.
      final PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>> allDisplayCurrencies = (PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(displayCurrencySlot, txn);
      if (allDisplayCurrencies == null)
      {
         return Collections.emptySet();
      }
      else
      {
         // A read-only view of the live persistent key set, not a copy, so it follows later
         // rebuilds only as long as the same map stays in the field.
         return Collections.unmodifiableSet(allDisplayCurrencies.keySet());
      }
   }

   @Override
   @NotNull
   public Set<TransactionCurrency> getAllActiveTransactionCurrencies()
   {
      final Transaction txn = Transaction.current();
      final PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>> allTransactionCurrencies = (PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(transactionCurrencySlot, txn);
      if (allTransactionCurrencies == null)
      {
         return Collections.emptySet();
      }
      else
      {
         return Collections.unmodifiableSet(allTransactionCurrencies.keySet());
      }
   }

   @Override
   @NotNull
   public Set<DisplayCurrency> getDisplayCurrenciesIncludingInactiveCurrencyConversions(@NotNull final TransactionCurrency sourceCurrency)
   {
      final Transaction txn = Transaction.current();
      // The inherited check on the source currency runs before any cache is read.
      checkUserDefinedTransactionCurrency(sourceCurrency);
      final Set<DisplayCurrency> returnDisplayCurrencies = new HashSet<DisplayCurrency>();
      // The configured list is scanned rather than a cache, so inactive configured conversions
      // count as well; an active conversion that is no longer configured, which the booking-entry
      // case allows, is not found here.
      if (getPersistentField(configuredConversionsSlot, txn) != null)
      {
         for (final CurrencyConversion currentCurrencyConversion : (PersistentArrayList<CurrencyConversion>) getPersistentField(configuredConversionsSlot, txn))
         {
            // Currencies are matched by object ID, not by equals, so two instances of the same
            // persistent currency still match.
            if (currentCurrencyConversion.getTransactionCurrency().getObjectID() == sourceCurrency.getObjectID())
            {
               returnDisplayCurrencies.add(currentCurrencyConversion.getDisplayCurrency());
            }
         }
      }
      return Collections.unmodifiableSet(returnDisplayCurrencies);
   }

   @Override
   @NotNull
   public Set<DisplayCurrency> getDisplayCurrenciesExcludingInactiveCurrencyConversions(@NotNull final TransactionCurrency sourceCurrency)
   {
      final Transaction txn = Transaction.current();
      checkUserDefinedTransactionCurrency(sourceCurrency);
      final PersistentMap<TransactionCurrency, PersistentSet<DisplayCurrency>> t2d = (PersistentMap<TransactionCurrency, PersistentSet<DisplayCurrency>>) getPersistentField(transactionToDisplaySlot, txn);
      // A missing cache and a currency without active conversions both end in the empty set below.
      final Set<DisplayCurrency> result = t2d != null ? t2d.get(sourceCurrency) : null;
      if (result == null)
      {
         return Collections.emptySet();
      }
      else
      {
         return Collections.unmodifiableSet(result);
      }
   }

   @Override
   @NotNull
   public Set<CurrencyConversion> getActiveCurrencyConversionsBySource(@NotNull final TransactionCurrency sourceCurrency)
   {
      final Transaction txn = Transaction.current();
      checkUserDefinedTransactionCurrency(sourceCurrency);
      // The transactionCurrencySlot field maps each transaction currency to the set of active
      // conversions whose source it is.
      final PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>> t2c = (PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(transactionCurrencySlot, txn);
      final Set<CurrencyConversion> result = t2c != null ? t2c.get(sourceCurrency) : null;
      if (result == null)
      {
         return Collections.emptySet();
      }
      else
      {
         return Collections.unmodifiableSet(result);
      }
   }

   @Override
   @NotNull
   public Set<CurrencyConversion> getActiveCurrencyConversionsByTarget(@NotNull final DisplayCurrency targetCurrency)
   {
      final Transaction txn = Transaction.current();
      final PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>> d2c = (PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(displayCurrencySlot, txn);
      final Set<CurrencyConversion> result = d2c != null ? d2c.get(targetCurrency) : null;
      if (result == null)
      {
         return Collections.emptySet();
      }
      else
      {
         return Collections.unmodifiableSet(result);
      }
   }

   @Override
   @NotNull
   public List<CurrencyConversion> getInactiveCurrencyConversions()
   {
      final Transaction txn = Transaction.current();
      if (getPersistentField(configuredConversionsSlot, txn) == null)
      {
         return Collections.emptyList();
      }
      // keeps the order of the configured conversions
      final List<CurrencyConversion> inactives =
         new ArrayList<CurrencyConversion>((List<CurrencyConversion>) getPersistentField(configuredConversionsSlot, txn));
      // Removes every element equal to an active conversion; e.g. configured [A, B, C] with active
      // {B} gives [A, C].
      inactives.removeAll(getActiveCurrencyConversions());
      return Collections.unmodifiableList(inactives);
   }

   @Override
   @NotNull
   public List<CurrencyConversion> getActiveCurrencyConversions()
   {
      final Transaction txn = Transaction.current();
      if (getPersistentField(activeConversionsSlot, txn) == null)
      {
         return Collections.emptyList();
      }
      // The values are copied into a new list, so the caller gets a snapshot that later rebuilds
      // do not change.
      return Collections.unmodifiableList(new ArrayList<CurrencyConversion>(((PersistentMap<TransactionCurrencyDisplayCurrencyTupel, CurrencyConversion>) getPersistentField(activeConversionsSlot, txn)).values()));
   }

   @Override
   @Nullable
   public CurrencyConversion getActiveCurrencyConversion(@NotNull final TransactionCurrency sourceCurrency, @NotNull final DisplayCurrency targetCurrency)
   {
      final Transaction txn = Transaction.current();
      if (getPersistentField(activeConversionsSlot, txn) == null)
      {
         return null;
      }
      // A fresh pair object is the key, so the lookup relies on the pair type's equality; when two
      // active conversions share a pair, the one put last in rebuildCaches is the one found.
      return ((PersistentMap<TransactionCurrencyDisplayCurrencyTupel, CurrencyConversion>) getPersistentField(activeConversionsSlot, txn)).get(
         new TransactionCurrencyDisplayCurrencyTupel(sourceCurrency, targetCurrency));
   }

   @Override
   @NotNull
   public FinancialArea getOwner()
   {
      return (FinancialArea) super.getOwner();
   }

   /**
    * this method returns all <code>CurrencyConversion</code>s which are configured in this <code>FinancialArea</code>.
    * 
    * Note: If you only want to get the active CurrencyConversion's use <code>getActiveCurrencyConversions()</code>
    * @return a (never null, unmodifiable) list of CurrencyConversion's
    */
   public List<CurrencyConversion> getConfiguredCurrencyConversions()
   {
      final Transaction txn = Transaction.current();
      if (getPersistentField(configuredConversionsSlot, txn) == null)
      {
         return Collections.emptyList();
      }
      // An unmodifiable view over the persistent list itself, so it reflects the list as it is
      // when read.
      return Collections.unmodifiableList((PersistentArrayList<CurrencyConversion>) getPersistentField(configuredConversionsSlot, txn));
   }

   public void setCurrencyConversions(final Collection<CurrencyConversion> currencyConversions)
   {
      // Uses the full variant with the flag set, so the historical rate handlers are marked
      // modified and a message is sent.
      setCurrencyConversions(currencyConversions, true);
   }

   public void setCurrencyConversions(final Collection<CurrencyConversion> currencyConversions, final boolean setHistoricalRateHandlerModifiedAndSendMessage)
   {
      final Transaction txn = Transaction.current();
      // Nulls are stripped from the caller's collection itself, not from a copy.
      CollectionUtil.removeAllNullValues(currencyConversions);
      final List<CurrencyConversion> oldConversions = getPersistentField(activeConversionsSlot, txn) == null ? new ArrayList<CurrencyConversion>() : new ArrayList<CurrencyConversion>(((PersistentMap<TransactionCurrencyDisplayCurrencyTupel, CurrencyConversion>) getPersistentField(activeConversionsSlot, txn)).values());
      final List<CurrencyConversion> olderConversions = getPersistentField(configuredConversionsSlot, txn) == null ? new ArrayList<CurrencyConversion>() : new ArrayList<CurrencyConversion>((PersistentArrayList<CurrencyConversion>) getPersistentField(configuredConversionsSlot, txn));
      //no changes -> do nothing
      if (Util.equals(new ArrayList<CurrencyConversion>(currencyConversions), oldConversions) && Util.equals(new ArrayList<CurrencyConversion>(currencyConversions), olderConversions))
      {
         return;
      }

      // The configured conversions that the new collection drops; the loop below collects the same
      // elements into allChanged, which later grows by case.
      final Set<CurrencyConversion> removed = new HashSet<CurrencyConversion>(olderConversions);
      removed.removeAll(currencyConversions);
      final Set<CurrencyConversion> allChanged = new HashSet<CurrencyConversion>();
      for (final CurrencyConversion old : olderConversions)
      {
         if (!currencyConversions.contains(old))
         {
            allChanged.add(old);
         }
      }

      // replace the configured conversions
      setPersistentField(null, configuredConversionsSlot, txn);
      if (!currencyConversions.isEmpty())
      {
         setPersistentField(new PersistentArrayList<CurrencyConversion>(currencyConversions), configuredConversionsSlot, txn);
      }
      // Starts from the old active set; that is the result kept in the booking-entry branch.
      final ArrayList<CurrencyConversion> newConversions = new ArrayList<CurrencyConversion>(oldConversions);
      // while the area is affected by booking entries, the active conversions stay unchanged
      if (ModelRoot.isModelInitialized() && getOwner().isAffectedByBookingEntry())
      {
         if (getPersistentField(configuredConversionsSlot, txn) != null)
         {
            ((PersistentArrayList<CurrencyConversion>) getPersistentField(configuredConversionsSlot, txn)).removeAll(removed);
         }
         allChanged.addAll(removed);
      }
      else
      {
         newConversions.clear();
         newConversions.addAll(currencyConversions);
         allChanged.addAll(newConversions);
      }
      // Caches are rebuilt before any event is scheduled, so listeners reacting to the events read
      // the new active set.
      rebuildCaches(newConversions);
      notifyConversionsChanged(allChanged);
      // Update HistoricalRateHandler as active CurrencyConversions were modified
      updateHistoricalRateHandlers(false, setHistoricalRateHandlerModifiedAndSendMessage);
   }

   @Override
   public void setDefaultTransactionCurrency(@NotNull final TransactionCurrency transactionCurrency)
   {
      super.setDefaultTransactionCurrency(transactionCurrency);
      // Owner events are fired only after the superclass has stored the new currency.
      fireOwnerModified();
   }

   public void notifyConfiguredCurrencyConversions()
   {
      final Transaction txn = Transaction.current();
      if (getPersistentField(configuredConversionsSlot, txn) != null)
      {
         for (final CurrencyConversion cc : (PersistentArrayList<CurrencyConversion>) getPersistentField(configuredConversionsSlot, txn))
         {
            // Each configured conversion, active or not, gets its own edit event; nothing on the
            // owner is fired.
            cc.scheduleModelEditEvent();
         }
      }
   }

   @Override
   public boolean isPartialValueStoringActivatedFor(final DisplayCurrency displayCurrency)
   {
      // Partial value storing is never active for any display currency in a financial area.
      return false;
   }

   @Override
   public boolean existPartialValueStoring()
   {
      return false;
   }

   /**
    * The currency keys of the owner's panel: its default transaction currency, the configured rate tables and the
    * object IDs of the active ones.
    */
   public void fillPanelData(@NotNull final Map<String, Object> panelData)
   {
      // The panel gets identifiable views, while setPanelData casts the values under the same keys
      // to model objects, so the caller converts them between the two calls.
      panelData.put("DefaultTransactionCurrency", getDefaultTransactionCurrency().createIdentifiableView());
      final List<CurrencyConversionTreeDataNode> conversions = new ArrayList<CurrencyConversionTreeDataNode>();
      for (final CurrencyConversion conversion : getConfiguredCurrencyConversions())
      {
         conversions.add(conversion.createIdentifiableView());
      }
      panelData.put("currencyConversions", conversions);
      // Active conversions are sent only as object IDs; the panel compares them against the
      // configured list above.
      panelData.put("activeCurrencyConversionOIDs", getActiveCurrencyConversionOIDs());
   }

   /**
    * Takes the currency and the rate tables of the panel (as model objects) where it holds them.
    */
   @SuppressWarnings("unchecked")
   public void setPanelData(@NotNull final Map<String, Object> panelData)
   {
      final TransactionCurrency currency = (TransactionCurrency) panelData.get("DefaultTransactionCurrency");
      // Compared by reference: the setter and its owner events run only for a non-null currency
      // that is a different instance from the current one.
      if (currency != null && currency != getDefaultTransactionCurrency())
      {
         setDefaultTransactionCurrency(currency);
      }
      if (panelData.get("currencyConversions") != null)
      {
         // Copied first because setCurrencyConversions strips nulls from the collection it
         // receives, which would otherwise change the list held in the panel map.
         setCurrencyConversions(new ArrayList<CurrencyConversion>((List<CurrencyConversion>) panelData.get("currencyConversions")));
      }
   }

   public Set<Long> getActiveCurrencyConversionOIDs()
   {
      final Transaction txn = Transaction.current();
      // A new mutable set on every call, empty when no conversion is active.
      final Set<Long> oids = new HashSet<Long>();
      if (getPersistentField(activeConversionsSlot, txn) != null)
      {
         for (final CurrencyConversion curConv : ((PersistentMap<TransactionCurrencyDisplayCurrencyTupel, CurrencyConversion>) getPersistentField(activeConversionsSlot, txn)).values())
         {
            oids.add(curConv.getObjectID());
         }
      }

      return oids;
   }


   /**
    * Fires the model modification event on the underlying owner object and the vetoer and listener firing on the owner, if it is one
    */
   private void fireOwnerModified()
   {
      // The owner's edit event is scheduled first, then the vetoer and listener notifications for
      // owners that implement those interfaces.
      getOwner().scheduleModelEditEvent();

      if (getOwner() instanceof KillingVetoer)
      {
         ((KillingVetoer) getOwner()).fireVetoerModified();
      }

      if (getOwner() instanceof PersistentListener)
      {
         ((PersistentListener) getOwner()).fireListenerModified();
      }
   }

   private void rebuildCaches(final List<CurrencyConversion> currencyConversions)
   {
      final Transaction txn = Transaction.current();
      // All four caches are cleared first and stay null when the list is empty, which the readers
      // treat as no active conversions.
      setPersistentField(null, activeConversionsSlot, txn);
      setPersistentField(null, displayCurrencySlot, txn);
      setPersistentField(null, transactionCurrencySlot, txn);
      setPersistentField(null, transactionToDisplaySlot, txn);
      if (currencyConversions.isEmpty())
      {
         return;
      }
      // Fresh maps for all four caches, so nothing from the previous active set survives.
      setPersistentField(new PersistentLinkedHashMap(), activeConversionsSlot, txn);
      setPersistentField(new PersistentLinkedHashMap(), displayCurrencySlot, txn);
      setPersistentField(new PersistentLinkedHashMap(), transactionCurrencySlot, txn);
      setPersistentField(new PersistentLinkedHashMap(), transactionToDisplaySlot, txn);
      // Example: X converting EUR to USD and Y converting EUR to CHF give pair map {(EUR, USD)=X,
      // (EUR, CHF)=Y}, display map {USD={X}, CHF={Y}}, transaction map {EUR={X, Y}} and
      // transaction-to-display map {EUR={USD, CHF}}.
      for (final CurrencyConversion cc : currencyConversions)
      {
         final TransactionCurrency tc = cc.getTransactionCurrency();
         final DisplayCurrency dc = cc.getDisplayCurrency();
         ((PersistentMap<TransactionCurrencyDisplayCurrencyTupel, CurrencyConversion>) getPersistentField(activeConversionsSlot, txn)).put(new TransactionCurrencyDisplayCurrencyTupel(tc, dc), cc);
         // Despite its name, c2d is the set of conversions for display currency dc; a new set is
         // created on the first conversion for dc.
         PersistentSet<CurrencyConversion> c2d = ((PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(displayCurrencySlot, txn)).get(dc);
         if (c2d == null)
         {
            c2d = new PersistentHashSet<CurrencyConversion>();
         }
         // The set is put back after adding so that a newly created set is stored; for an existing
         // set the put is a no-op replacement.
         c2d.add(cc);
         ((PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(displayCurrencySlot, txn)).put(dc, c2d);

         // d2c holds the conversions whose source is tc, the set read by
         // getActiveCurrencyConversionsBySource.
         PersistentSet<CurrencyConversion> d2c = ((PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(transactionCurrencySlot, txn)).get(tc);
         if (d2c == null)
         {
            d2c = new PersistentHashSet<CurrencyConversion>();
         }
         d2c.add(cc);
         ((PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>>) getPersistentField(transactionCurrencySlot, txn)).put(tc, d2c);

         // d2cur holds the display currencies reachable from tc, the set read by
         // getDisplayCurrenciesExcludingInactiveCurrencyConversions.
         PersistentSet<DisplayCurrency> d2cur = ((PersistentMap<TransactionCurrency, PersistentSet<DisplayCurrency>>) getPersistentField(transactionToDisplaySlot, txn)).get(tc);
         if (d2cur == null)
         {
            d2cur = new PersistentHashSet<DisplayCurrency>();
         }
         d2cur.add(dc);
         ((PersistentMap<TransactionCurrency, PersistentSet<DisplayCurrency>>) getPersistentField(transactionToDisplaySlot, txn)).put(tc, d2cur);
      }
   }

   private void notifyConversionsChanged(final Set<CurrencyConversion> changed)
   {
      for (final CurrencyConversion conversion : changed)
      {
         conversion.scheduleModelEditEvent();
      }
      fireOwnerModified();
   }

   private void updateHistoricalRateHandlers(final boolean setLoadedForAll, final boolean setHistoricalRateHandlerModifiedAndSendMessage)
   {
      // Update HistoricalRateHandler as active CurrencyConversion changed
      if (ModelRoot.isModelInitialized())
      {
         final SummaRoot summaRoot = SummaRoot.current();
         // Every time level is visited, and the journal of this owner in each one updates its
         // historical rate handlers.
         final Iterator timeLevels = summaRoot.getTimeLevelModel().getTimeLevelIterator(false);
         while (timeLevels.hasNext())
         {
            final TimeLevel timeLevel = (TimeLevel) timeLevels.next();
            timeLevel.getJournal(getOwner()).getJournalFolderHandler().updateHistoricalRateBEHandlers(setLoadedForAll, setHistoricalRateHandlerModifiedAndSendMessage);
         }
      }
   }

   public void initByXMLElement(final LNElement xmlElement)
   {
      // A set, so duplicate oids collapse into one conversion and the order of the XML children is
      // not kept.
      final Set<CurrencyConversion> conversions = new HashSet<CurrencyConversion>();
      final List<LNElement> xmlConversions = (List<LNElement>) (List) xmlElement.getChildren("CurrencyConversion");
      for (final LNElement currencyConversion : xmlConversions)
      {
         // The oid written by getXMLElement is resolved to the live conversion through the
         // identifiable manager.
         final long oldOID_CurrencyConversion = XMLUtil.getLong(currencyConversion, "oid");
         final CurrencyConversion newCurrencyConversion =
            (CurrencyConversion) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oldOID_CurrencyConversion);
         conversions.add(newCurrencyConversion);
      }
      // Goes through the normal setter, so the loaded conversions become active unless the owner
      // is already affected by booking entries.
      setCurrencyConversions(conversions);
   }

   @Override
   public LNElement getXMLElement(final String tag)
   {
      final Transaction txn = Transaction.current();
      final LNElement element = super.getXMLElement(tag);
      // Only the configured list is written, one child with an oid attribute per conversion; the
      // active caches are rebuilt on load by initByXMLElement.
      if (getPersistentField(configuredConversionsSlot, txn) != null)
      {
         for (final CurrencyConversion currencyConversion : (PersistentArrayList<CurrencyConversion>) getPersistentField(configuredConversionsSlot, txn))
         {
            final LNElement currencyConversionElement = new LNElement("CurrencyConversion");
            currencyConversionElement.setAttribute("oid", XMLUtil.toString(currencyConversion.getObjectID()));
            element.addChild(currencyConversionElement);
         }
      }
      return element;
   }

   /**
    * This method returns the value of a field according to the index.
    *
    * @throws IllegalStateException
    *		if the index is invalid
    */
   @Override
   public Object _ln_getFieldValue(final int index)
   {
      // Indexes 0 and 1 belong to the superclass; indexes 2 to 6 map to the five fields here in
      // slot order, the same offset getPersistentField adds.
      if (index < 2)
         return super._ln_getFieldValue(index);
      else
      {
         switch (index - 2)
         {
            case 0:
               return configuredCurrencyConversions;
            case 1:
               return activeCurrencyConversionByCurrencyPairCache;
            case 2:
               return displayCurrencyToActiveCurrencyConversionsCache;
            case 3:
               return transactionCurrencyToActiveCurrencyConversionsCache;
            case 4:
               return transactionCurrencyToActiveDisplayCurrenciesCache;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }

   }

   /**
    * This method sets the value of a field according to the index.
    *
    * @throws IllegalStateException
    *		if the index is invalid
    */
   @Override
   public void _ln_setFieldValue(final int index, final Object val)
   {
      if (index < 2)
         super._ln_setFieldValue(index, val);
      else
      {
         switch (index - 2)
         {
            case 0:
               configuredCurrencyConversions = (PersistentArrayList<CurrencyConversion>) val;
               break;
            case 1:
               activeCurrencyConversionByCurrencyPairCache = (PersistentMap<TransactionCurrencyDisplayCurrencyTupel, CurrencyConversion>) val;
               break;
            case 2:
               displayCurrencyToActiveCurrencyConversionsCache = (PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>>) val;
               break;
            case 3:
               transactionCurrencyToActiveCurrencyConversionsCache = (PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>>) val;
               break;
            case 4:
               transactionCurrencyToActiveDisplayCurrenciesCache = (PersistentMap<TransactionCurrency, PersistentSet<DisplayCurrency>>) val;
               break;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * This method returns the number of fields managed by this object.
    */
   @Override
   public int _ln_getFieldCount()
   {
      // Two superclass fields plus the configured list and four caches; this count must grow with
      // any new field and switch case.
      return 2 + 5;
   }

   /**
    * This method returns the name of the field according to the index.
    *
    * @throws IllegalStateException
    *		if the index is invalid
    */
   @Override
   public String _ln_getFieldName(final int index)
   {
      if (index < 2)
         return super._ln_getFieldName(index);
      else
      {
         switch (index - 2)
         {
            case 0:
               return "configuredCurrencyConversions";
            case 1:
               return "activeCurrencyConversionForTransactionCurrencyDisplayCurrencyTupelMapCache";
            case 2:
               return "displayCurrencyToActiveCurrencyConversionMapCache";
            case 3:
               return "transactionCurrencyToActiveCurrencyConversionMapCache";
            case 4:
               return "transactionCurrencyToActiveDisplayCurrencyMapCache";
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * This method returns true if the field according to the index is a swapped field.
    *
    * @throws IllegalStateException
    *		if the index is invalid
    */
   @Override
   public boolean _ln_isSwappedField(final int index)
   {
      // None of the five fields here is swapped; only the superclass answers for indexes 0 and 1.
      boolean ret = true;
      if (index < 2)
         ret = super._ln_isSwappedField(index);
      else
      {
         switch (index - 2)
         {
            case 0:
               ret = false;
               break;
            case 1:
               ret = false;
               break;
            case 2:
               ret = false;
               break;
            case 3:
               ret = false;
               break;
            case 4:
               ret = false;
               break;
            default:
               throw new IllegalStateException("wrong index: " + index);
         }
      }
      return ret;
   }

   private Object getPersistentField(final int field, final Transaction txn)
   {
      // Reads go through the transaction's change manager rather than the raw field, at index slot
      // + 2, so slot 0 is index 2, the configured list.
      return _ln_getChangeManager(txn).getFieldValue(this, field + 2, txn);
   }

   private void setPersistentField(final Object value, final int field, final Transaction txn)
   {
      // Writes use the same slot + 2 index as reads, so every value set here is what
      // getPersistentField returns in that transaction.
      _ln_getChangeManager(txn).setFieldValue(this, field + 2, value, txn);
   }

   private Object readSwapField(final int field, final Transaction txn)
   {
      return txn.readSwapData(this, field + super._ln_getFieldCount());
   }

   private void writeSwapField(final Object value, final int field, final Transaction txn)
   {
      txn.writeSwapData(this, field + super._ln_getFieldCount(), (Data) value);
   }

   public FinancialAreaCurrencySupport(final LogConstructorElement le)
   {
      super(le);
   }

   public FinancialAreaCurrencySupport(final InstanceConstructorElement ie)
   {
      super(ie);
   }

   /**
    * persistence fields.
    * 
    * configuredCurrencyConversions - all the CurrencyConversion objects which are currently configured for this area;
    * written to and read from xml.
    */
   private PersistentArrayList<CurrencyConversion> configuredCurrencyConversions;

	/**
    * caches of the active CurrencyConversions in this financial area,
    * rebuilt whenever the conversions are set.
    */
   private PersistentMap<TransactionCurrencyDisplayCurrencyTupel, CurrencyConversion> activeCurrencyConversionByCurrencyPairCache;

   /**
    * Maps each display currency to the active conversions that target it; read through
    * displayCurrencySlot.
    */
   private PersistentMap<DisplayCurrency, PersistentSet<CurrencyConversion>> displayCurrencyToActiveCurrencyConversionsCache;
	
   /**
    * Maps each transaction currency to the active conversions that start from it; read through
    * transactionCurrencySlot.
    */
   private PersistentMap<TransactionCurrency, PersistentSet<CurrencyConversion>> transactionCurrencyToActiveCurrencyConversionsCache;
	
   /**
    * Maps each transaction currency to the display currencies of its active conversions; read
    * through transactionToDisplaySlot.
    */
   private PersistentMap<TransactionCurrency, PersistentSet<DisplayCurrency>> transactionCurrencyToActiveDisplayCurrenciesCache;
 
   /**
    * Slot numbers count from the first field of this class and must follow the order of the switch
    * cases in the field accessors.
    */
   private static int configuredConversionsSlot = 0;
   private static int activeConversionsSlot = configuredConversionsSlot + 1;
   private static int displayCurrencySlot = activeConversionsSlot + 1;
   private static int transactionCurrencySlot = displayCurrencySlot + 1;
   private static int transactionToDisplaySlot = transactionCurrencySlot + 1;
   private static int reservedSlot = transactionToDisplaySlot +1;
}
