/*
 * Creates the two technical transaction currencies, IDs 1358 and 1359, with their fixed German
 * names when the identifiable manager reports 1358 as deleted; otherwise it does nothing.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.Currency2Factory;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;

public class Currency2ModelModelInitializer_TechnicalTransactionCurrencies
{
  private Currency2ModelModelInitializer_TechnicalTransactionCurrencies()
  {
    throw new UnsupportedOperationException("Not meant to be instantiated!");
  }

  public static void doImportXML()
  {
    // create the technical transaction currencies if they are not present
    if (IdentifiableManager.current().isDeleted(1358L))
    {
      Currency2Factory.createTransactionCurrency(1358L,
          NameAndAttributes.valueOf(UIName.DE("Technische Währung: Prozentsatz").translateToName()));
      Currency2Factory.createTransactionCurrency(1359L,
          NameAndAttributes.valueOf(UIName.DE("Technische Währung: Dezimalzahl").translateToName()));
    }
  }
}
