/*
 * Server-side handlers for the currency panel that look up persistent objects by their object IDs
 * and create or query currency data in the model. Display and transaction currencies are created
 * in batches inside a folder, one for each supplied name, all sharing one decimal setting and
 * separator flag. Currency conversions are built from two client-side selections, pairing
 * transaction currencies with display currencies. A historical rate handler is created for the
 * journal that a time level holds for a financial area. A lookup failure on a folder or area ID
 * reaches the client wrapped in ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_currency2.gui;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Factory;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class Currency2PanelServletImpl extends AbstractIMDBServlet implements Currency2PanelServlet {

   @Override
   public void createDisplayCurrencies(final long folder, @NotNull final String[] displayCurrencyNames, final int decimalPlace, final boolean threeDigitSeparator) throws ServerAccessException {

      try {
         // The empty check runs before any lookup, so an empty array fails without touching the
         // model. The IllegalArgumentException is not caught below, so it leaves the method
         // unwrapped rather than as a ServerAccessException.
         if (displayCurrencyNames.length == 0) {
            throw new IllegalArgumentException("snh: names are empty");
         }
         // An ID that resolves to an object of another type fails here with a ClassCastException,
         // which the catch below does not handle.
         final PersistentDisplayCurrencyFolder folderFromDB = (PersistentDisplayCurrencyFolder) IdentifiableManager
               .current().getIdentifiable(folder);
         // Each name becomes its own display currency with the same decimal place and separator
         // flag, so three names create three currencies. A failure partway leaves the currencies
         // created before it in place.
         for (final String displayCurrencyName : displayCurrencyNames) {
            Currency2Factory.createDisplayCurrency(decimalPlace, folderFromDB,
                  (NameData) NameAndAttributes.valueOf(Name.valueOf(displayCurrencyName)), threeDigitSeparator);
         }
      }
      catch (final IdentifiableNotFoundException e) {
         throw new ServerAccessException(e);
      }
   }

   @Override
   public void createTransactionCurrencies(final long folder, @NotNull final String[] transactionCurrenyNames, final int decimalPlaces,
         final boolean threeDigitSeparator) throws ServerAccessException {
      try {
         // Same guard as for display currencies: an empty array is rejected before the folder
         // lookup, and the exception propagates unwrapped.
         if (transactionCurrenyNames.length == 0) {
            throw new IllegalArgumentException("snh: names are empty");
         }
         final PersistentTransactionCurrencyFolder folderFromDB = (PersistentTransactionCurrencyFolder) IdentifiableManager
               .current().getIdentifiable(folder);
         // One transaction currency is created per name, all with the same decimal places and
         // separator setting.
         for (final String transactionCurrencyName : transactionCurrenyNames) {
            Currency2Factory.createTransactionCurrency(decimalPlaces, folderFromDB,
                  (NameData) NameAndAttributes.valueOf(Name.valueOf(transactionCurrencyName)), threeDigitSeparator);
         }
      }
      catch (final IdentifiableNotFoundException e) {
         throw new ServerAccessException(e);
      }
   }

   @Override
   public void createCurrencyConversion(@NotNull final List<TransactionCurrencyTreeDataNode> transactionCurrencyDataNodeList,
         @NotNull final List<DisplayCurrencyTreeDataNode> displayCurrencyDataNodeList, final long folder) throws ServerAccessException {
      PersistentCurrencyConversionFolder persistentFolder;

      try {
         // Only this folder lookup is wrapped in ServerAccessException. The per-node lookups below
         // use the runtime-exception variant outside any try.
         persistentFolder = (PersistentCurrencyConversionFolder) IdentifiableManager.current().getIdentifiable(folder);
      }
      catch (final IdentifiableNotFoundException exc) {
         throw new ServerAccessException(exc);
      }
      // Every selected transaction currency is tried against every selected display currency. With
      // 2 transaction nodes and 3 display nodes, at most 6 conversions result.
      for (final TransactionCurrencyTreeDataNode selectedTransactionCurrencyTreeDataNode : transactionCurrencyDataNodeList) {
         final TransactionCurrency transactionCurrency = (TransactionCurrency) IdentifiableManager.current()
               .getIdentifiableThrowRuntimeException(selectedTransactionCurrencyTreeDataNode.getObjectID());

         for (final DisplayCurrencyTreeDataNode selectedDisplayCurrencyTreeDataNode : displayCurrencyDataNodeList) {

            // A pair is skipped when the display node's transaction-currency OID equals the
            // transaction node's own OID. For example, transaction OID 10 against display nodes
            // carrying 10, 20 and 30 yields two conversions, not three.
            if (selectedTransactionCurrencyTreeDataNode.getObjectID() != selectedDisplayCurrencyTreeDataNode.getTransactionCurrencyOID()) {

               final DisplayCurrency displayCurrency = (DisplayCurrency) IdentifiableManager.current()
                     .getIdentifiableThrowRuntimeException(selectedDisplayCurrencyTreeDataNode.getObjectID());

               // The conversion is not kept in a local collection. Attaching it to the folder is
               // the only link created here, and it is made right after construction.
               final PersistentCurrencyConversion currencyConversion = new PersistentCurrencyConversion(transactionCurrency, displayCurrency);
               currencyConversion.setParent(persistentFolder);
            }
         }
      }
   }

   @Override
   public void createHistoricalRateBEHandlerByUser(final Name name, final long journalFolderOID, final long financialAreaOID, final long timeLevelOID)
         throws ServerAccessException {
      final JournalFolder journalFolder;
      final FinancialArea financialArea;
      final TimeLevel timeLevel;

      // All three lookups share one try, so whichever ID is missing first aborts the call before
      // any handler is created.
      try {
         journalFolder = (JournalFolder) IdentifiableManager.current().getIdentifiable(journalFolderOID);
         financialArea = (FinancialArea) IdentifiableManager.current().getIdentifiable(financialAreaOID);
         timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiable(timeLevelOID);
      }
      catch (final IdentifiableNotFoundException exc) {
         throw new ServerAccessException(exc);
      }
      // The journal is chosen by the time level for the given financial area; the journal folder
      // only decides where the handler is placed.
      final Journal journal = timeLevel.getJournal(financialArea);
      final Currency2Model currency2Model = Currency2Model.getCurrent();

      ((PersistentHistoricalRateJournalHandler) currency2Model.createHistoricalRateBEHandler(journal, journalFolder)).setName((NameData) name);
   }

   @Override
   public boolean readIsAtLeastOneActiveCurrencyConversionExisting(final long financialAreaOID) throws ServerAccessException {
      final FinancialArea financialArea;

      try {
         financialArea = (FinancialArea) IdentifiableManager.current().getIdentifiable(financialAreaOID);
      }
      catch (final IdentifiableNotFoundException exc) {
         throw new ServerAccessException(exc);
      }

      try {
         return !financialArea.getCurrencySupport().getActiveCurrencyConversions().isEmpty();
      }
      catch (final IdentifiableNotFoundException exc) {
         // Unlike the financial-area lookup above, a lookup failure while reading the currency
         // support is passed out as the same exception object instead of being wrapped in
         // ServerAccessException.
         throw rethrow(exc);
      }
   }

   // Hands the given exception back unchanged so it can be rethrown.
   private static IdentifiableNotFoundException rethrow(final IdentifiableNotFoundException exc) {
      return exc;
   }
}
