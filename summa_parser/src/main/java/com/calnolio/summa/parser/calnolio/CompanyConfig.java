/*
 * Holds one LNTD company (Buchungskreis) read from an XML element: its name, transaction currency
 * and whether business units are included. The constructor reads all three once, and the getters
 * only return them, so the object does not change after construction.
 */
package com.calnolio.summa.parser.calnolio;

import com.calnolio.lisa.util.ImportParseException;

import ln.base_data.i18n.UIText;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Konfiguration eines LNTD-Buchungskreises
 */
class CompanyConfig
{
    private final String name;
    private final String transactionCurrency;
    private final boolean includeBusinessUnits;

    public CompanyConfig(LNElement element) throws ImportParseException
    {
        // All three attributes must be present before any of them is read. If one is missing, the
        // import stops with a message naming the company section, so a partial configuration is
        // never built.
        if (!(XMLUtil.containsAttribute(element, "name")
                && XMLUtil.containsAttribute(element, "currency")
                && XMLUtil.containsAttribute(element, "includeBusinessUnits")))
            throw new ImportParseException(UIText.DE("Ungültiger Aufbau der LNTD Datei, kann Buchungskreise nicht einlesen."));

        name = XMLUtil.getString(element, "name");
        transactionCurrency = XMLUtil.getString(element, "currency");
        includeBusinessUnits = XMLUtil.getBoolean(element, "includeBusinessUnits", false);
    }

    public String getName()
    {
        return name;
    }

    public boolean isIncludeBusinessUnits()
    {
        return includeBusinessUnits;
    }

    public String getTransactionCurrencyName()
    {
        return transactionCurrency;
    }
}
