/*
 * Turns each legacy currency held in the legacy OID mapping into a new display currency and
 * transaction currency, and writes their OIDs back into that mapping entry. The mapping must
 * already be filled by LegacyCurrencyOIDMapping.initLegacyCurrencyMapping; otherwise the method
 * fails at once with IllegalStateException. Legacy OID 1320 gets no new objects but is pointed at
 * the standard display currency with that ID, with transaction OID 0. For each other currency the
 * two new objects are linked to each other, and a finalizer is queued to copy the description
 * media document and attribute values after the import.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy;

import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Factory;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency;

import java.util.Iterator;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class Currency2ModelModelInitializer_MirrorCurrencyToTransactionAndDisplayCurrencyObjects
{
  private Currency2ModelModelInitializer_MirrorCurrencyToTransactionAndDisplayCurrencyObjects()
  {
    throw new UnsupportedOperationException("Not meant to be instantiated!");
  }

  public static void doImportXML()
  {
    if (!LegacyCurrencyOIDMapping.isLegacyCurrencyOIDMappingAvailable())
    {
      throw new IllegalStateException("snh");
    }
    // do mirror operation
    for (Iterator<LegacyCurrencyOIDMapping.CurrencyTargetsAndElement> iter = LegacyCurrencyOIDMapping.getCurrencyTargetsAndElementIterator(); iter.hasNext(); )
    {
      // The mapping is a TreeMap, so entries arrive in ascending legacy OID order.
      LegacyCurrencyOIDMapping.CurrencyTargetsAndElement currencyTargetsAndElement = iter.next();
      LNElement legacyCurrencyElement = currencyTargetsAndElement.getLegacyCurrencyElement();
      long oid = XMLUtil.getLong(legacyCurrencyElement, "oid");
      if (oid==1320L)
      {
        // 0 is also what the lookup returns for an unknown legacy OID, so callers get no
        // transaction currency for the standard currency.
        currencyTargetsAndElement.setTransactionCurrencyOID(0L);
        currencyTargetsAndElement.setDisplayCurrencyOID(1320L);
      }
      else
      {
        String name = XMLUtil.getString(legacyCurrencyElement, "name");
        // Only the decimalDigits attribute is accepted; a legacy element that still carries
        // decimal aborts the whole import.
        if (XMLUtil.containsAttribute(legacyCurrencyElement, "decimal"))
        {
          throw new IllegalStateException("legacy not supported");
        }
        // The legacy OID is passed as the first argument; the resulting IDs are read back from the
        // created objects below rather than taken from the input.
        PersistentDisplayCurrency displayCurrency = Currency2Factory.doCreateDisplayCurrency(oid, XMLUtil.getInteger(legacyCurrencyElement, "decimalDigits"), null,
            NameAndAttributes.valueOf(Name.valueOf(name)), true);
        PersistentTransactionCurrency transactionCurrency = Currency2Factory.doCreateTransactionCurrency(null, NameAndAttributes.valueOf(Name.valueOf(name)), true, displayCurrency);
        // The transaction currency was built around the display currency; this call makes the
        // display currency point back to it, so each refers to the other.
        displayCurrency.setTransactionCurrency(transactionCurrency);
        currencyTargetsAndElement.setTransactionCurrencyOID(transactionCurrency.getObjectID());
        currencyTargetsAndElement.setDisplayCurrencyOID(displayCurrency.getObjectID());

        // media document and attribute values are transferred by a finalizer after the import
        CurrencyAttributeValueAndMediaDocumentSynchronizerFinalizer.add(oid, transactionCurrency, displayCurrency);
      }
    }
  }
}
