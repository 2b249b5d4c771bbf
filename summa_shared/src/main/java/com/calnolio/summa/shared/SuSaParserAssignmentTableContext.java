/*
 * Holds a set of string properties for an assignment table, with typed setters that store every
 * value as text and typed getters that parse it back. The context can be read from and written to
 * an XML element that carries a content marker and version "1.0", and reading fails unless both
 * match. equals and hashCode depend only on the property map.
 */
package com.calnolio.summa.shared;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNIOException;
import ln.base_data.i18n.UIText;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class SuSaParserAssignmentTableContext implements Serializable
{
    /** Properties of the Table Context */
    private Map<String, String> properties;

    /**
     * Creates an empty context.
     */
    public SuSaParserAssignmentTableContext()
    {
        properties = new HashMap<String, String>();
    }

    /**
     * Calling this() first creates the map that readFromXML fills through setProperty; a wrong
     * content marker or version throws LNIOException.
     */
    public SuSaParserAssignmentTableContext(final LNElement element) throws IOException
    {
        this();
        readFromXML(element);
    }

    public void setProperty(final String key, final String value)
    {
        properties.put(key, value);
    }

    /**
     * The flag is stored as "true" or "false", which getBooleanProperty reads back.
     */
    public void setProperty(final String key, final boolean value)
    {
        setProperty(key, Boolean.toString(value));
    }

    public void setProperty(final String key, final int value)
    {
        // Stores the decimal text, so 42 becomes "42".
        setProperty(key, "" + value);
    }

    public String getProperty(final String key)
    {
        return properties.get(key);
    }

    public boolean containsProperty(final String key)
    {
        return properties.containsKey(key);
    }

    public boolean getBooleanProperty(final String key)
    {
        // Boolean.valueOf is true only for "true", ignoring case, so a missing key (null) or any
        // other text reads as false.
        return Boolean.valueOf(getProperty(key));
    }

    public int getIntegerProperty(final String key)
    {
        final String value = getProperty(key);

        // A missing or empty value reads as 0, while text such as "abc" makes parseInt throw a
        // NumberFormatException.
        if ((value == null) || (value.length() == 0)) {
            return 0;
        }

        return Integer.parseInt(value);
    }

    public Map<String, String> getPropertyMap()
    {
        // The view is read-only but stays live, so later setProperty calls show up in it.
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public boolean equals(final Object obj)
    {
        // The instanceof check also returns false for null.
        if (!(obj instanceof SuSaParserAssignmentTableContext))
            return false;
        
        final SuSaParserAssignmentTableContext otherContext = (SuSaParserAssignmentTableContext) obj;
        return properties.equals(otherContext.properties);
    }

    @Override
    public int hashCode()
    {
        return properties.hashCode();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // HashMap iteration order is unspecified, so the line order can differ between runs.
        for (final Map.Entry<String, String> entry : properties.entrySet()) {
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    private void readFromXML(final LNElement element) throws IOException
    {
        // check format
        String s = XMLUtil.getString(element, "content", null);

        // The content marker must match exactly what getXMLElement writes.
        if ((s == null) || !s.equals("SuSaParserAssignmentTableContext")) {
            throw new LNIOException(UIText.DE("Fehlerhaftes Dateiformat!"));
        }

        // check version
        s = XMLUtil.getString(element, "version", null);

        // Only version "1.0" is accepted, which matches what getXMLElement writes.
        if ((s == null) || !s.equals("1.0")) {
            throw new LNIOException(UIText.DE("Fehlerhafte Dateiversion!"));
        }

        // load properties
        for (final LNElement entry : (List<LNElement>) element.getChildren("Entry")) {
            final String key = XMLUtil.getString(entry, "key");
            final String value = XMLUtil.getString(entry, "value");
            // If the XML repeats a key, the later entry overwrites the earlier one.
            setProperty(key, value);
        }
    }

    public LNElement getXMLElement()
    {
        final LNElement root = new LNElement("SuSaParserAssignmentTableContext");

        root.setAttribute("content", "SuSaParserAssignmentTableContext");
        root.setAttribute("version", "1.0");

        // save properties
        LNElement entry;

        // Writes one Entry child per key, in the map's unspecified iteration order.
        for (final String key : properties.keySet()) {
            entry = new LNElement("Entry");
            root.addChild(entry);

            entry.setAttribute("key", XMLUtil.toString(key));
            entry.setAttribute("value", XMLUtil.toString(getProperty(key)));
        }

        return root;
    }
}
