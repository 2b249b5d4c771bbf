/*
 * Queues work on the global XML import finalizer so that a legacy currency's description media
 * document and attribute values end up on the transaction and display currency made from it. The
 * mirror step calls add during the import; each Synchronizer keeps just the three OIDs and
 * resolves the objects again when the finalizer runs execute. execute reads the legacy element
 * from LegacyCurrencyOIDMapping, so that mapping must still be available when the finalizers run.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.DeletedAttributeImportStore;
import com.calnolio.sarah.database.model.attribute.PersistentAttributeValueMap;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency;

import java.util.HashMap;
import java.util.Map;

import ln.xml.LNElement;

public final class CurrencyAttributeValueAndMediaDocumentSynchronizerFinalizer
{
  private static class Synchronizer implements XMLImportFinalizer.Finalizer
  {
    private final long legacyCurrencyOID;
    private final long transactionCurrencyOID;
    private final long displayCurrencyOID;

    private Synchronizer(long legacyCurrencyOID, PersistentTransactionCurrency transactionCurrency, PersistentDisplayCurrency displayCurrency)
    {
      this.legacyCurrencyOID = legacyCurrencyOID;
      // getObjectID is read here, at add time, so both currencies must already have their IDs when
      // add is called.
      transactionCurrencyOID = transactionCurrency.getObjectID();
      displayCurrencyOID = displayCurrency.getObjectID();
    }

    @Override
    public void execute()
    {
      LNElement legacyCurrencyElement = LegacyCurrencyOIDMapping.lookupLegacyCurrencyElement(legacyCurrencyOID);
      // Throws at runtime if an ID no longer resolves; the casts assume each ID still names a
      // currency of the expected kind.
      PersistentTransactionCurrency transactionCurrency = (PersistentTransactionCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionCurrencyOID);
      PersistentDisplayCurrency displayCurrency = (PersistentDisplayCurrency)IdentifiableManager.current().getIdentifiableThrowRuntimeException(displayCurrencyOID);
      // copy the legacy currency's media document to both new currencies
      PersistentMediaDocument mediaDocument = PersistentMediaDocument.fromXMLElement(legacyCurrencyElement, "descriptionMediaDocument", null, legacyCurrencyOID);
      // The media document is read once, keyed to the legacy OID, and each target gets its own
      // createCopy made with its own object ID.
      transactionCurrency.setPersistentMediaDocument(PersistentMediaDocument.createCopy(mediaDocument, transactionCurrency.getObjectID()));
      displayCurrency.setPersistentMediaDocument(PersistentMediaDocument.createCopy(mediaDocument, displayCurrency.getObjectID()));

      LNElement persistentAttributeValueMapEntry = DeletedAttributeImportStore.getPersistentAttributeValueMapEntry(legacyCurrencyOID);
      // With no stored entry for the legacy OID, only the media document is transferred.
      if (persistentAttributeValueMapEntry!=null)
      {
        Map map = PersistentAttributeValueMap.createAttributeValueMap(persistentAttributeValueMapEntry,
            ModelRoot.current().getAttributeModel().buildAttributeMap());
        // Each update gets its own HashMap built from map, so neither call shares its argument
        // with the other.
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(transactionCurrency.getObjectID(), new HashMap(map));
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(displayCurrency.getObjectID(),  new HashMap(map));
      }
    }
  }

  public static void add(long legacyCurrencyOID, PersistentTransactionCurrency transactionCurrency, PersistentDisplayCurrency displayCurrency)
  {
    XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new Synchronizer(legacyCurrencyOID, transactionCurrency, displayCurrency));
  }

  private CurrencyAttributeValueAndMediaDocumentSynchronizerFinalizer()
  {
    throw new UnsupportedOperationException("snh");
  }
}
