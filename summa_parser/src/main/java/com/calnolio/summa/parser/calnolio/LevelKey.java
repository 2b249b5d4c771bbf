package com.calnolio.summa.parser.calnolio;

import com.calnolio.lisa.util.ImportParseException;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Eintrag mit Ebene, Schlüssel und Name aus einer LNTD-Datei.
 */
class LevelKey
{
    private final String level;
    private final String key;
    private final String name;

    /**
     * Builds an entry directly without any checks; any of the three values may be null.
     */
    public LevelKey(String level, String key, String name)
    {
        this.level = level;
        this.key = key;
        this.name = name;
    }

    /**
     * Requires level, key and name; if any is absent it throws an ImportParseException with only a
     * general message, unlike the other LNTD readers.
     */
    public LevelKey(LNElement element) throws ImportParseException
    {
        if (!(XMLUtil.containsAttribute(element, "level")
                && XMLUtil.containsAttribute(element, "key")
                && XMLUtil.containsAttribute(element, "name")))
            throw new ImportParseException();

        level = XMLUtil.getString(element, "level");
        key = XMLUtil.getString(element, "key");
        name = XMLUtil.getString(element, "name");
    }

    public String getLevel()
    {
        return level;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }
}
