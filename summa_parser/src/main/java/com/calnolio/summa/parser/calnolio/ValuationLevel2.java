/*
 * Holds one valuation level from an LNTD file, made of a name and a group flag. It is built either
 * directly from values or from an XML element, and both fields are fixed once constructed.
 */
package com.calnolio.summa.parser.calnolio;

import com.calnolio.lisa.util.ImportParseException;

import ln.base_data.i18n.UIText;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Konfiguration einer Bewertungsebene aus einer LNTD-Datei
 */
class ValuationLevel2
{
    private final String name;
    private final boolean group;

    public ValuationLevel2(String name, boolean group)
    {
        this.name = name;
        this.group = group;
    }

    public ValuationLevel2(LNElement element) throws ImportParseException
    {
        // Name and group must both be present; otherwise parsing stops with a message naming the
        // valuation-level section.
        if (!(XMLUtil.containsAttribute(element, "name")
                && XMLUtil.containsAttribute(element, "group")))
            throw new ImportParseException(UIText.DE("Ungültiger Aufbau der LNTD Datei, kann Bewertungsebenen nicht einlesen."));

        name = XMLUtil.getString(element, "name");
        group = XMLUtil.getBoolean(element, "group", false);
    }

    public String getName()
    {
        return name;
    }

    public boolean isGroup()
    {
        return group;
    }
}
