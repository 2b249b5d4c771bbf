/*
 * Keeps, for one import, a map from each legacy currency OID to its legacy XML element and to the
 * transaction and display currency OIDs later created for it. The map is not a field here but sits
 * in the XMLRestoreContext import handler slot for CURRENCY_MODEL_LEGACY, and its presence there
 * is exactly what isLegacyCurrencyOIDMappingAvailable tests. initLegacyCurrencyMapping clears the
 * slot and walks the legacy folder element; the mirror step then fills in target OIDs, and later
 * lookups convert legacy OIDs to new ones. The lookup, iteration and update methods throw
 * IllegalStateException while no map is present.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.xmlimport.legacy;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.StructureAdjusterImportHandlerKey;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * This class provides a static interface to perform lookups between legacy currency OIDs and the
 * dedicated display and transaction currencies.
 */
public final class LegacyCurrencyOIDMapping
{
  private LegacyCurrencyOIDMapping()
  {
    throw new UnsupportedOperationException("snh");
  }

  public static long legacyConvertCurrencyOIDToTransactionOID(long legacyCurrencyOID)
  {
    if (!isLegacyCurrencyOIDMappingAvailable())
    {
      throw new IllegalStateException("snh: Legacy mapping is not available");
    }
    // Returns 0 both for an unknown legacy OID and for a known one whose transaction OID was never
    // set or was set to 0, as with legacy OID 1320.
    CurrencyTargetsAndElement currencyTargetsAndElement = getLegacyCurrencyMap().get(legacyCurrencyOID);
    if (currencyTargetsAndElement==null)
    {
      // no legacy currency with this OID: there is no target
      return 0;
    }
    return currencyTargetsAndElement.getTransactionCurrencyOID();
  }

  public static long legacyConvertCurrencyOIDToDisplayOID(long legacyCurrencyOID)
  {
    if (!isLegacyCurrencyOIDMappingAvailable())
    {
      throw new IllegalStateException("snh: Legacy mapping is not available");
    }
    // Same lookup as the transaction variant; an entry whose display OID was not yet assigned also
    // yields 0, since long fields start at 0.
    CurrencyTargetsAndElement currencyTargetsAndElement = getLegacyCurrencyMap().get(legacyCurrencyOID);
    if (currencyTargetsAndElement==null)
    {
      // no legacy currency with this OID: there is no target
      return 0;
    }
    return currencyTargetsAndElement.getDisplayCurrencyOID();
  }

  public static boolean isLegacyCurrencyOIDMappingAvailable()
  {
    // The map is created only when the first CURRENCY child is registered, so a folder with no
    // currency entries leaves the mapping unavailable.
    return getLegacyCurrencyMap() != null;
  }

  public static void initLegacyCurrencyMapping(final LNElement xmlFolderElement)
  {
    // Clearing first drops any map left in the context earlier, so a new walk never adds to old
    // entries.
    clearLegacyImportHandler();
    registerLegacyChildElements(xmlFolderElement);
  }

  public static Iterator<CurrencyTargetsAndElement> getCurrencyTargetsAndElementIterator()
  {
    if (!isLegacyCurrencyOIDMappingAvailable())
    {
      throw new IllegalStateException("snh: Legacy mapping is not available");
    }
    // Iterates the live map values; the entries are mutable, which the mirror step uses to store
    // target OIDs in place.
    return getLegacyCurrencyMap().values().iterator();
  }

  public static void updateLegacyMappingEntries(long legacyCurrencyOID, long transactionCurrencyOID, long displayCurrencyOID)
  {
    if (!isLegacyCurrencyOIDMappingAvailable())
    {
      throw new IllegalStateException("snh: Legacy mapping is not available");
    }
    // Precondition: legacyCurrencyOID was registered by initLegacyCurrencyMapping.
    CurrencyTargetsAndElement legacyCurrencyTargetsAndElement = getLegacyCurrencyMap().get(legacyCurrencyOID);
    legacyCurrencyTargetsAndElement.setTransactionCurrencyOID(transactionCurrencyOID);
    legacyCurrencyTargetsAndElement.setDisplayCurrencyOID(displayCurrencyOID);
  }

  static LNElement lookupLegacyCurrencyElement(long legacyCurrencyOID)
  {
    if (!isLegacyCurrencyOIDMappingAvailable())
    {
      throw new IllegalStateException("snh: Legacy mapping is not available");
    }
    // Package-private for the finalizer; the legacy OID must be a key of the map.
    return getLegacyCurrencyMap().get(legacyCurrencyOID).getLegacyCurrencyElement();
  }


  /** contains the transaction and display currency belonging to a legacy currency */
  public static class CurrencyTargetsAndElement
  {
    /**
     * Both target OIDs stay 0 until set, and the convert methods return them as they are.
     */
    private long transactionCurrencyOID;
    private long displayCurrencyOID;
    private final LNElement legacyCurrencyElement;

    private CurrencyTargetsAndElement(LNElement legacyCurrencyElement)
    {
      this.legacyCurrencyElement = legacyCurrencyElement;
    }

    public void setTransactionCurrencyOID(long transactionCurrencyOID)
    {
      this.transactionCurrencyOID = transactionCurrencyOID;
    }

    public void setDisplayCurrencyOID(long displayCurrencyOID)
    {
      this.displayCurrencyOID = displayCurrencyOID;
    }

    public long getTransactionCurrencyOID()
    {
      return transactionCurrencyOID;
    }

    public long getDisplayCurrencyOID()
    {
      return displayCurrencyOID;
    }

    public LNElement getLegacyCurrencyElement()
    {
      return legacyCurrencyElement;
    }
  }

  // implementation
  @SuppressWarnings("unchecked")
  private static void registerLegacyChildElements(LNElement element)
  {
    // A child with a non-empty implementationClassName is descended into; a child with
    // currencyFolderChildType is registered only when that type is CURRENCY and skipped otherwise;
    // a child with neither aborts the import.
    for (LNElement childElement : (List<LNElement>) element.getChildren("ChildElement"))
    {
      String implementationClassName = XMLUtil.getString(childElement, "implementationClassName");
      if (!implementationClassName.equals(""))
      {
        registerLegacyChildElements(childElement);
      }
      else if (XMLUtil.containsAttribute(childElement, "currencyFolderChildType"))
      {
        String childType = XMLUtil.getString(childElement, "currencyFolderChildType");
        if (Util.equals(childType, "CURRENCY"))
        {
          addLegacyCurrencyEntry(XMLUtil.getLong(childElement, "oid"), childElement);
        }
      }
      else
      {
        throw new UnsupportedOperationException("Unsupported legacy. LN 8.3 and earlier databases not supported.");
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void clearLegacyImportHandler()
  {
    // A null slot is what makes isLegacyCurrencyOIDMappingAvailable return false until a currency
    // is added.
    XMLRestoreContext.putImportHandler(StructureAdjusterImportHandlerKey.CURRENCY_MODEL_LEGACY, null);
  }

  @SuppressWarnings("unchecked")
  private static void addLegacyCurrencyEntry(long legacyCurrencyOID, LNElement legacyCurrencyElement)
  {
    Map<Long, CurrencyTargetsAndElement> legacyMap;
    if (!isLegacyCurrencyOIDMappingAvailable())
    {
      // Created on the first currency; the TreeMap keeps legacy OIDs sorted.
      legacyMap = new TreeMap<Long, CurrencyTargetsAndElement>();
      XMLRestoreContext.putImportHandler(StructureAdjusterImportHandlerKey.CURRENCY_MODEL_LEGACY, legacyMap);
    } else
    {
      legacyMap = getLegacyCurrencyMap();
    }
    // A repeated legacy OID replaces the earlier entry together with its element.
    legacyMap.put(legacyCurrencyOID, new CurrencyTargetsAndElement(legacyCurrencyElement));
  }

  @SuppressWarnings("unchecked")
  private static Map<Long, CurrencyTargetsAndElement> getLegacyCurrencyMap()
  {
    // Unchecked cast of whatever the slot holds; null when the slot was cleared or never filled.
    return (Map<Long, CurrencyTargetsAndElement>)XMLRestoreContext.getImportHandlerFor(StructureAdjusterImportHandlerKey.CURRENCY_MODEL_LEGACY);
  }
}
