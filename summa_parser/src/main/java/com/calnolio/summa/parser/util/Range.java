package com.calnolio.summa.parser.util;

import ln.base_util.FormatUtil;
import ln.base_util.LNStringTokenizer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A range of accounts.
 */
public class Range
{
    /**
     * After construction both bounds are normalized and have equal length.
     */
    private String startValue;
    private String endValue;
    private String function;

    /**
     * Default constructor
     */
    @SuppressWarnings("unused")
    public Range()
    {
    }

    /**
     * Construct a range.
     *
     * @param startValue start
     * @param endValue end
     */
    public Range(long startValue, long endValue)
    {
        this("" + startValue, "" + endValue);
    }

    /**
     * Construct a range.
     *
     * @param startValue start
     * @param endValue end
     */
    public Range(String startValue, String endValue)
    {
        this.startValue = startValue;
        this.endValue = endValue;
        normalizeBounds();
    }

    /**
     * Construct a range from a string representation.
     *
     * @param str the string representation
     */
    Range(String str)
    {
        // "|" takes precedence, so a bound may contain "-" when "|" separates. Without "|",
        // "1000-1999-X" gives start 1000, end 1999 and function X.
        if(str.contains("|"))
            parseBounds(str, "|");
        else
            parseBounds(str, "-");

        normalizeBounds();
    }

    private void parseBounds(String str, String seperator)
    {
        LNStringTokenizer tokenizer = new LNStringTokenizer(str, seperator);

        String startValue = tokenizer.nextToken();

        // A missing bound becomes "0".
        if(startValue == null || startValue.length() == 0)
            startValue = "0";

        this.startValue = startValue;

        String endValue = tokenizer.nextToken();

        if(endValue == null || endValue.length() == 0)
            endValue = "0";

        this.endValue = endValue;

        // The function is set only when a third token exists; otherwise it stays null.
        if(tokenizer.hasMoreTokens())
        {
            String function = tokenizer.nextToken();

            if(function == null || function.length() == 0)
                function = "";

            this.function = function;
        }
    }

    /**
     * Construct a range from an XML representation.
     *
     * @param element the XML representation
     */
    Range(LNElement element)
    {
        // Accepts startAccount/endAccount as well; toElement always writes startValue/endValue.
        if(XMLUtil.containsAttribute(element, "startAccount"))
        {
            // account-based attribute names
            this.startValue = XMLUtil.getString(element, "startAccount");
            this.endValue = XMLUtil.getString(element, "endAccount");
        }
        else
        {
            this.startValue = XMLUtil.getString(element, "startValue");
            this.endValue = XMLUtil.getString(element, "endValue");
        }

        this.function = XMLUtil.getString(element, "function");
        normalizeBounds();
    }

    /**
     * @return the function
     */
    public String getFunction()
    {
        return function;
    }

    /**
     * @param value the value
     * @return true if the value is within range, false else
     */
    public boolean containsValue(String value)
    {
        value = normalize(value);
        String start = startValue;
        String end = endValue;

        try
        {
            // Numeric values are compared as zero-padded 20-character strings, so string order
            // equals numeric order. For example, "0150" in 100-199 compares as 150 and is inside.
            // Letters or values outside long range throw, and the normalized strings are then
            // compared unpadded.
            value = "" + Long.parseLong(value);
            value = FormatUtil.right("00000000000000000000" + value, 20);
            start = FormatUtil.right("00000000000000000000" + start, 20);
            end = FormatUtil.right("00000000000000000000" + end, 20);
        }
        catch(NumberFormatException nfe)
        {
            // not numeric: compare the values as they are
        }

        // Without padding, a value shorter than start or longer than end is outside, whatever its
        // letters.
        if(start.length() > value.length())
            return false;

        if(end.length() < value.length())
            return false;

        if(start.compareTo(value) > 0)
            return false;
        
        if(end.compareTo(value) < 0)
            return false;

        return true;
    }

    /**
     * @return the XML representation of this class
     */
    LNElement toElement()
    {
        LNElement element = new LNElement("Range");
        element.setAttribute("startValue", XMLUtil.toString(startValue));
        element.setAttribute("endValue", XMLUtil.toString(endValue));
        element.setAttribute("function", XMLUtil.toString(function));

        return element;
    }

    /**
     * @return a string representation for comparations
     */
    private String normalize(String value)
    {
        // Null or empty becomes "0". After upper-casing, only digits, A-Z, '-' and '_' are kept,
        // so "ab 12.3" becomes "AB123".
        if(value == null || value.length() == 0)
            value = "0";

        value = value.trim().toUpperCase();
        StringBuilder buffer = new StringBuilder();

        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);

            if(Character.isDigit(ch) || (ch >= 'A' && ch <= 'Z') || ch == '-' || ch == '_')
                buffer.append(ch);
        }

        return buffer.toString();
    }

    /**
     * Normalizes the bounds: their data type and their length.
     */
    private void normalizeBounds()
    {
        startValue = normalize(startValue);
        endValue = normalize(endValue);

        // The shorter bound gets leading zeros up to the longer length, so 5-120 becomes "005" and
        // "120".
        if(startValue.length() > endValue.length())
        {
            endValue = FormatUtil.right("00000000000000000000" + endValue, startValue.length());
        }
        else if(endValue.length() > startValue.length())
        {
            startValue = FormatUtil.right("00000000000000000000" + startValue, endValue.length());
        }
    }
}
