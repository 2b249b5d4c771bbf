/*
 * Builds the fixed starting structure of a currency model: a transaction currency root folder
 * holding two preset currencies (IDs 1355 and 1356), a display currency root folder holding one
 * preset currency (ID 1320), and an empty conversion root folder. Each root is created with
 * Name.NIL, a literal ID and a small int argument, given the blue folder symbol and row format,
 * and set on the passed model before any children are parented to it. The IDs are literals, so
 * later legacy import steps can refer to these objects by number; the mirror step, for instance,
 * maps legacy currency 1320 onto the display currency made here.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy;

import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Model;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

public class Currency2ModelModelInitializer_CreateTCAndDCRootFoldersAndConstants
{
  private Currency2ModelModelInitializer_CreateTCAndDCRootFoldersAndConstants()
  {
    throw new UnsupportedOperationException("Not meant to be instantiated!");
  }

  /**
   * Must run before steps that expect the model's roots to exist; each call builds new root
   * folders and sets them on the model.
   */
  public static void doImportXML(Currency2Model model)
  {
    createTransactionCurrencyRoot(model);
    createDisplayCurrencyRoot(model);
    createCurrencyConversionRoot(model);
  }

  /**
   * The conversion root (fixed object ID 1324, domain ID 4); a legacy file's conversion root
   * replaces it afterwards.
   */
  private static void createCurrencyConversionRoot(Currency2Model model)
  {
    PersistentCurrencyConversionFolder ccRoot = new PersistentCurrencyConversionFolder(Name.NIL, 1324L, 4);
    ccRoot.setSymbol(Symbol.FOLDER_BLUE_16);
    ccRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
    model.setCurrencyConversionRoot(ccRoot);
  }

  private static void createTransactionCurrencyRoot(Currency2Model model)
  {
    // Same argument pattern as the conversion root: Name.NIL, the literal ID 1351 and the int 2.
    PersistentTransactionCurrencyFolder tcRoot = new PersistentTransactionCurrencyFolder(Name.NIL, 1351L, 2);
    tcRoot.setSymbol(Symbol.FOLDER_BLUE_16);
    tcRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
    model.setTransactionCurrencyRoot(tcRoot);
    // The two preset currencies pass the ints 1 and 2 after their IDs and are linked to the root
    // only through setParent; nothing in this method hands them to the model directly.
    PersistentTransactionCurrency allTransactionCurrencies = new PersistentTransactionCurrency(1355L, 1,
        NameAndAttributes.valueOf(UIName.DE("alle Transaktionswährungen").translateToName()));
    allTransactionCurrencies.setParent(tcRoot);

    PersistentTransactionCurrency standardTransactionCurrency = new PersistentTransactionCurrency(1356L, 2,
        NameAndAttributes.valueOf(UIName.DE("Standardtransaktionswährung").translateToName()));
    standardTransactionCurrency.setParent(tcRoot);
  }

  private static void createDisplayCurrencyRoot(Currency2Model model)
  {
    PersistentDisplayCurrencyFolder dcRoot = new PersistentDisplayCurrencyFolder(Name.NIL, 1350L, 3);
    dcRoot.setSymbol(Symbol.FOLDER_BLUE_16);
    dcRoot.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
    model.setDisplayCurrencyRoot(dcRoot);
    // ID 1320 is the value the mirror step special-cases: a legacy currency with that OID is
    // mapped onto this object instead of getting new currencies.
    PersistentDisplayCurrency standardDisplayCurrency = new PersistentDisplayCurrency(1320L, 1,
        NameAndAttributes.valueOf(UIName.DE("Standardwährung").translateToName()));
    standardDisplayCurrency.setParent(dcRoot);
  }
}
